/*
 * Links a general price list to a contract, optionally narrowed to one contract customer, with a
 * validity window, a price type, a priority and an agreed flag. It also implements IPOChild and
 * carries a one-character dbFlag. All state is plain fields read and written through accessors
 * with no validation, so dates, references and short values are kept as given.
 */
package obvatia.bl.contract;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.price.GeneralPriceList;

public class ContractPriceList extends PersistentObject implements IPOChild {

    private boolean agreed;
    private Contract contract;
    private ContractCustomer contractCustomer;
    private Date endDate;
    private GeneralPriceList generalPriceList;
    /**
     * Stored as a short, as is priority, so an int outside -32768..32767 must be narrowed by the
     * caller before setPriceType or setPriority will accept it.
     */
    private short priceType;
    private short priority;
    private Date startDate;
    /**
     * Starts as 'X' on every new instance, from any constructor, until setDbFlag changes it; this
     * class never reads or interprets the value itself.
     */
    private char dbFlag = 'X';

    public ContractPriceList() {
    }
    public ContractPriceList(long id) {
        super(id);
    }

    /** The contract price list with the ID for a list row (withDetails false): only the columns the row reads are set. */
    public ContractPriceList(long id, boolean withDetails) {
        super(id);
    }

    public boolean getAgreed() {
        return agreed;
    }

    public void setAgreed(boolean agreed) {
        this.agreed = agreed;
    }

    public Contract getContract() {
        return contract;
    }

    public void setContract(Contract contract) {
        this.contract = contract;
    }

    public ContractCustomer getContractCustomer() {
        return contractCustomer;
    }

    public void setContractCustomer(ContractCustomer contractCustomer) {
        this.contractCustomer = contractCustomer;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public GeneralPriceList getGeneralPriceList() {
        return generalPriceList;
    }

    public void setGeneralPriceList(GeneralPriceList generalPriceList) {
        this.generalPriceList = generalPriceList;
    }

    public short getPriceType() {
        return priceType;
    }

    public void setPriceType(short priceType) {
        this.priceType = priceType;
    }

    public short getPriority() {
        return priority;
    }

    public void setPriority(short priority) {
        this.priority = priority;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }
}
