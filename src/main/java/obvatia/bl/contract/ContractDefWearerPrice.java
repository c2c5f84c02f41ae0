package obvatia.bl.contract;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class ContractDefWearerPrice extends PersistentObject implements IPOChild {

    private ContractWearerFunction contractWearerFunction;
    private double price;
    private Date startDate;
    private char dbFlag = 'X';

    public ContractDefWearerPrice() {
    }
    public ContractDefWearerPrice(long id) {
        super(id);
    }

    public ContractWearerFunction getContractWearerFunction() {
        return contractWearerFunction;
    }

    public void setContractWearerFunction(ContractWearerFunction contractWearerFunction) {
        this.contractWearerFunction = contractWearerFunction;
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
