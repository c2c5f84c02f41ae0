/*
 * A Customer with one extra boolean, ownDebtor, which is false until set.
 */
package obvatia.bl.customer;


public class Debtor extends Customer {

    private boolean ownDebtor;

    public Debtor() {
    }
    public Debtor(long id) {
        super(id);
    }

    public boolean getOwnDebtor() {
        return ownDebtor;
    }

    public void setOwnDebtor(boolean ownDebtor) {
        this.ownDebtor = ownDebtor;
    }
}
