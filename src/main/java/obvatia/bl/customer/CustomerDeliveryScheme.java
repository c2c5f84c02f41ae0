package obvatia.bl.customer;


public class CustomerDeliveryScheme extends DeliveryScheme {

    private boolean active;
    private long customerID;
    private Day day;

    public CustomerDeliveryScheme() {
    }
    public CustomerDeliveryScheme(long id) {
        super(id);
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public Day getDay() {
        return day;
    }

    public void setDay(Day day) {
        this.day = day;
    }
}
