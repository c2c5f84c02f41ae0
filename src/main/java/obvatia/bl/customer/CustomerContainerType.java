/*
 * Pairs a customer with a container type and a maximum theoretical weight, as a persistent child
 * bean whose accessors only read and write.
 */
package obvatia.bl.customer;

import java.util.ArrayList;
import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.ContainerType;

public class CustomerContainerType extends PersistentObject implements IPOChild {

    private ContainerType containerType;
    private Customer customer;
    /**
     * A double with no unit or range check; it is 0.0 until set.
     */
    private double maxTheoreticalWeight;
    /**
     * Starts as 'X'. Unlike CustomerActivities, only the getDbFlag and setDbFlag spelling exists
     * here.
     */
    private char dbFlag = 'X';

    public CustomerContainerType() {
    }
    public CustomerContainerType(long id) {
        super(id);
    }

    public ContainerType getContainerType() {
        return containerType;
    }

    public void setContainerType(ContainerType containerType) {
        this.containerType = containerType;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public double getMaxTheoreticalWeight() {
        return maxTheoreticalWeight;
    }

    public void setMaxTheoreticalWeight(double maxTheoreticalWeight) {
        this.maxTheoreticalWeight = maxTheoreticalWeight;
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }
}
