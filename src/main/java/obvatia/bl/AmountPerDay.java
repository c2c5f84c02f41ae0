/*
 * A persistent pair of day number and amount. Neither value is checked, so any int is kept as set.
 */
package obvatia.bl;

/** The amount of a standard delivery line for one day of the week (ABS day number). */
public class AmountPerDay extends PersistentObject {

    private static final long serialVersionUID = 1L;

    private int dayNumber;
    private int amount;

    public AmountPerDay() {
    }

    /**
     * Sets both values; the ID stays -1 until the object is stored.
     */
    public AmountPerDay(int dayNumber, int amount) {
        this.dayNumber = dayNumber;
        this.amount = amount;
    }

    public int getDayNumber() {
        return dayNumber;
    }

    public void setDayNumber(int dayNumber) {
        this.dayNumber = dayNumber;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }
}
