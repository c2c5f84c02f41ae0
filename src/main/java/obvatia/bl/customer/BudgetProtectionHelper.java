/*
 * Keeps a customer's budget protection and the values derived from it in step with the database.
 * When a customer is stored, its protection row is created, updated or removed and the customer's
 * eight-digit garment insurance is recomputed from it. Distribution points get a protection copied
 * from their customer's. A product's customer product lines that lack a protection row get one
 * with every flag 'N'. All reads go through load, which checks that a row exists before filling
 * the object.
 */
package obvatia.bl.customer;

import java.sql.Timestamp;
import java.util.List;

import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.contract.ContractComponentBgProtection;
import obvatia.bl.product.Product;
import obvatia.dal.DbUtils;
import obvatia.dal.customer.PDCustomerBudgetProtection;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Service;

/**
 * The budget protection of the customers (module BUDGETPROTECTION): a customer's protection is
 * handed on to its distribution points and product lines, and sets its garment insurance.
 */
@Service
public class BudgetProtectionHelper extends GenericService {

    /** The garment insurance of a customer without budget protection: every digit 1. */
    static final int NO_PROTECTION = 11111111;

    /**
     * The garment insurance as eight digits, one per protection (setup, maintenance, loss, repair,
     * emblem, MBYO, material loss, material maintenance): 2 when protected, else 1.
     */
    public int calculateCustomerGarmentInsuranceForBudgetProtection(CustomerBudgetProtection protection) {
        // The array order fixes each flag's digit, the first flag being the leftmost digit. The
        // three percentages count as protected when they are above 0.
        boolean[] flags = {protection.isGarmentSetup(), protection.isGarmentMaintenance(), protection.isGarmentLoss(),
                protection.isGarmentRepair(), protection.isGarmentEmblem(), protection.getMBYOPercentage() > 0,
                protection.getMaterialLossPercentage() > 0, protection.getMaterialMaintenancePercentage() > 0};
        int insurance = 0;
        for (boolean flag : flags) {
            // Each step shifts one decimal place and appends 2 or 1. With only setup and loss
            // protected this gives 21211111; with none it gives 11111111, the same as
            // NO_PROTECTION. The largest value, 22222222, fits in an int.
            insurance = insurance * 10 + (flag ? 2 : 1);
        }
        return insurance;
    }

    /** The protection of a distribution point as its customer's protection sets it; null when the customer has none. */
    public DistribPointBgProtection getDistribPointBGProtectionFromCustomer(DistributionPoint dip) throws ServerArchipelException {
        // A distribution point without a department, or with a department that has no customer,
        // gets null, so callers must handle null.
        if (dip.getDepartment() == null || dip.getDepartment().getCustomer() == null) {
            return null;
        }
        // load returns null when the customer has no protection row.
        CustomerBudgetProtection protection = load(dip.getDepartment().getCustomer().getID());
        if (protection == null) {
            return null;
        }
        // The new object gets no id; only the eight flags are copied, with each percentage turned
        // into true when it is above 0.
        DistribPointBgProtection dbgp = new DistribPointBgProtection();
        dbgp.setMaterialMaintenance(protection.getMaterialMaintenancePercentage() > 0);
        dbgp.setMaterialLoss(protection.getMaterialLossPercentage() > 0);
        dbgp.setGarmentSetup(protection.isGarmentSetup());
        dbgp.setGarmentMaintenance(protection.isGarmentMaintenance());
        dbgp.setGarmentLoss(protection.isGarmentLoss());
        dbgp.setGarmentRepair(protection.isGarmentRepair());
        dbgp.setMBYOProtection(protection.getMBYOPercentage() > 0);
        dbgp.setGarmentEmblem(protection.isGarmentEmblem());
        return dbgp;
    }

    /**
     * Before the customer is stored: its protection is removed when it is marked deleted (D), else
     * created or stored; the garment insurance follows it.
     */
    public void actionsBeforeStoreCustomer(Customer customer) throws ServerArchipelException {
        CustomerBudgetProtection protection = customer.getCustomerBudgetProtection();
        PDCustomerBudgetProtection pd = Main.getBean(PDCustomerBudgetProtection.class);
        // Existence is read before the flag is checked, so remove and store are called only for a
        // row that already exists.
        boolean exists = load(customer.getID()) != null;
        // A 'D' flag removes the row if there is one and resets the insurance to all ones, whether
        // or not a row existed.
        if (protection.getDbFlag() == 'D') {
            if (exists) {
                pd.remove(customer.getID());
            }
            customer.setGarmentInsurance(NO_PROTECTION);
            return;
        }
        // The protection is keyed by the customer's id, so store and create write the row of this
        // customer.
        protection.setID(customer.getID());
        // An existing row is updated; otherwise a new one is created.
        if (exists) {
            pd.store(protection);
        } else {
            pd.create(protection);
        }
        // The insurance is taken from the object that was just saved, so customer and protection
        // row agree.
        customer.setGarmentInsurance(calculateCustomerGarmentInsuranceForBudgetProtection(protection));
    }

    /** The customer's protection, created (with nothing protected) when the customer has none, for the contract component to fill in. */
    public CustomerBudgetProtection enforceCustomerBudgetProtection(long customerID, ContractComponentBgProtection contractComponentBgProtection)
            throws ServerArchipelException {
        // An existing protection is returned as loaded; a new one is inserted at once with only
        // its customer set.
        CustomerBudgetProtection protection = load(customerID);
        if (protection == null) {
            protection = new CustomerBudgetProtection(customerID);
            protection.setCustomer(new Customer(customerID));
            Main.getBean(PDCustomerBudgetProtection.class).create(protection);
        }
        return protection;
    }

    /** Before a garment is stored: its product lines without a protection of their own get one (nothing protected). */
    public void actionsBeforeStoreProduct(Product product) throws ServerArchipelException {
        // Picks only the product lines of this product that have no protection row yet, so running
        // it again adds no duplicates.
        List<Long> plpcIDs = DbUtils.queryLongs("select P.PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER P where P.PRODUCT_ID = ? "
                + "and not exists (select 1 from PLPCBUDGETPROTECTION B where B.PRODUCTLISTPERCUSTOMER_ID = P.PRODUCTLISTPERCUSTOMER_ID)", product.getID());
        for (Long plpcID : plpcIDs) {
            // All five garment flags start as 'N'. The user id falls back to 0 when there is no
            // session or profile, and the timestamp is the current time.
            DbUtils.update("insert into PLPCBUDGETPROTECTION (PLPCBUDGETPROTECTION_ID, PRODUCTLISTPERCUSTOMER_ID, GARMENTEMBLEM, GARMENTLOSS, "
                    + "GARMENTMAINTENANCE, GARMENTREPAIR, GARMENTSETUP, SYSTEMUSER_ID, TIMESTAMP) values (SEQ_PLPCBUDGETPROTECTION.NEXTVAL, ?, "
                    + "'N', 'N', 'N', 'N', 'N', ?, ?)", plpcID, getSession() == null || getSession().getSysUserProfile() == null ? 0
                    : getSession().getSysUserProfile().getID(), new java.sql.Timestamp(System.currentTimeMillis()));
        }
    }

    private CustomerBudgetProtection load(long customerID) throws ServerArchipelException {
        // Checking that the row exists first means loadInfo is only called for a customer that has
        // a row; otherwise null comes back.
        if (DbUtils.queryRows("select 1 from CUSTOMERBUDGETPROTECTION where CUSTOMER_ID = ?", customerID).isEmpty()) {
            return null;
        }
        CustomerBudgetProtection protection = new CustomerBudgetProtection(customerID);
        Main.getBean(PDCustomerBudgetProtection.class).loadInfo(protection);
        // The customer reference carries only its id, not a loaded customer.
        protection.setCustomer(new Customer(customerID));
        return protection;
    }
}
