package obvatia.bl.contract;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class ContractDefWearInvPrice extends PersistentObject implements IPOChild {

    private ContractStdInventory contractStdInventory;
    private double price;
    private Date startDate;
    private char dbFlag = 'X';

    public ContractDefWearInvPrice() {
    }
    public ContractDefWearInvPrice(long id) {
        super(id);
    }

    public ContractStdInventory getContractStdInventory() {
        return contractStdInventory;
    }

    public void setContractStdInventory(ContractStdInventory contractStdInventory) {
        this.contractStdInventory = contractStdInventory;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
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
