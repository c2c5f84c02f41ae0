/*
 * Holds one customer's setting for an invoice line type, namely the ledger accounts text and the
 * turnover group, as a persistent child object with plain getters and setters and no logic of its
 * own.
 */
package obvatia.bl.customer;

import java.util.ArrayList;
import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.TurnoverGroup;

public class CustomerInvLineTypeTogDef extends PersistentObject implements IPOChild {

    private Customer customer;
    private InvoiceLineType invLineType;
    private String ledgerAccounts;
    private TurnoverGroup turnoverGroup;
    /**
     * Every new instance starts with 'X', whichever constructor runs, and only setDbFlag changes
     * it.
     */
    private char dbFlag = 'X';

    public CustomerInvLineTypeTogDef() {
    }
    /**
     * Passes the ID to PersistentObject; the no-argument constructor leaves the ID as that
     * superclass sets it.
     */
    public CustomerInvLineTypeTogDef(long id) {
        super(id);
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public InvoiceLineType getInvLineType() {
        return invLineType;
    }

    public void setInvLineType(InvoiceLineType invLineType) {
        this.invLineType = invLineType;
    }

    public String getLedgerAccounts() {
        return ledgerAccounts;
    }

    public void setLedgerAccounts(String ledgerAccounts) {
        this.ledgerAccounts = ledgerAccounts;
    }

    public TurnoverGroup getTurnoverGroup() {
        return turnoverGroup;
    }

    public void setTurnoverGroup(TurnoverGroup turnoverGroup) {
        this.turnoverGroup = turnoverGroup;
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }
}
