package obvatia.bl.customer;


public class MasterAccount extends Customer {

    private String restrictOnMAProducts;

    public MasterAccount() {
    }
    public MasterAccount(long id) {
        super(id);
    }

    public String getRestrictOnMAProducts() {
        return restrictOnMAProducts;
    }

    public void setRestrictOnMAProducts(String restrictOnMAProducts) {
        this.restrictOnMAProducts = restrictOnMAProducts;
    }
}
