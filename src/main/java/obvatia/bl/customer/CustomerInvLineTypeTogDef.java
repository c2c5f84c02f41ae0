/*
 * Holds a ledger account string and a turnover group, with a one-character database flag, as an
 * IPOChild persistent object.
 */
package obvatia.bl.customer;

import java.util.ArrayList;
import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.TurnoverGroup;

public class CustomerInvLineTypeTogDef extends PersistentObject implements IPOChild {

    /**
     * All ledger accounts sit in one String; this class does not split or check it.
     */
    private String ledgerAccounts;
    private TurnoverGroup turnoverGroup;
    /**
     * Starts as 'X'. Unlike the EDI and locker classes, only the getDbFlag spelling exists here.
     */
    private char dbFlag = 'X';

    public CustomerInvLineTypeTogDef() {
    }
    public CustomerInvLineTypeTogDef(long id) {
        super(id);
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
