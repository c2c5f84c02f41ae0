/*
 * Describes one laundry bag for receiving or rejecting: its ID and code, the delivery it belongs
 * to, its status, expected weight, customer, department, distribution point and entry date. It is
 * a plain serializable bean with one getter and setter per field and no logic, so every value is
 * whatever the caller set.
 */
package obvatia.rest.client.dtos.receiverejectbags;

import java.io.Serializable;

public class LaundryBagInfoDTO implements Serializable {

    /**
     * The IDs and the customer number are primitives, so an unset value reads as 0, while the code
     * and description strings stay null until set.
     */
    private long laundryBagID;
    private String laundryBagCode;
    private long laundryBagDeliveryID;
	private String statusCode;
    private double expectedWeight;
    private long customerNumber;
    private String customerName;
    private String departmentDescription;
    private String distributionPointDescription;
    /**
     * The entry date is kept as a long rather than a date type; the unit is whatever the code that
     * fills it uses.
     */
    private long entryDate;

    public long getLaundryBagID() {
        return laundryBagID;
    }

    public void setLaundryBagID(long laundryBagID) {
        this.laundryBagID = laundryBagID;
    }

    public String getLaundryBagCode() {
        return laundryBagCode;
    }

    public void setLaundryBagCode(String laundryBagCode) {
        this.laundryBagCode = laundryBagCode;
    }

    public long getLaundryBagDeliveryID() {
        return laundryBagDeliveryID;
    }

    public void setLaundryBagDeliveryID(long laundryBagDeliveryID) {
        this.laundryBagDeliveryID = laundryBagDeliveryID;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public double getExpectedWeight() {
        return expectedWeight;
    }

    public void setExpectedWeight(double expectedWeight) {
        this.expectedWeight = expectedWeight;
    }

    public long getCustomerNumber() {
        return customerNumber;
    }

    public void setCustomerNumber(long customerNumber) {
        this.customerNumber = customerNumber;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getDepartmentDescription() {
        return departmentDescription;
    }

    public void setDepartmentDescription(String departmentDescription) {
        this.departmentDescription = departmentDescription;
    }

    public String getDistributionPointDescription() {
        return distributionPointDescription;
    }

    public void setDistributionPointDescription(String distributionPointDescription) {
        this.distributionPointDescription = distributionPointDescription;
    }

    public long getEntryDate() {
        return entryDate;
    }

    public void setEntryDate(long entryDate) {
        this.entryDate = entryDate;
    }

}
