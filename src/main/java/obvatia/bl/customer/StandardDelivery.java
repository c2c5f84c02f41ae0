/*
 * Persistent standard delivery of a product to a distribution point: customer and contract IDs,
 * distribution point, product, finishing method, plant department, weighing category, transport
 * article and count, load position, packing date and correction flags, plus a list of standard
 * delivery histories. It holds data only; every field has a plain getter and setter with no
 * checks, and references, lists and dates are stored as given rather than copied.
 */
package obvatia.bl.customer;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.PersistentObject;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.WeighingCategory;

public class StandardDelivery extends PersistentObject {

    /**
     * Raw List: element types are not checked at compile time, so readers must cast; it starts
     * empty and the setter replaces the reference.
     */
    private List allStandardDeliveryHistories = new ArrayList<>();
    /**
     * A String here, unlike the long changeFlags of StandardDeliveryLine; no format is enforced.
     */
    private String changeFlags;
    private boolean cleanReturn;
    /**
     * Contract and customer are kept as bare IDs, not as objects like distributionPoint or
     * product; 0 until set.
     */
    private long contractID;
    private boolean correctOverDeliveries;
    private boolean correctShortages;
    private long customerID;
    private boolean deliverSterile;
    private DistributionPoint distributionPoint;
    private FinishingMethod finishingMethod;
    private boolean generatingZeroLines;
    /**
     * java.sql.Date is mutable and stored by reference, so changing the passed object changes this
     * field.
     */
    private Date lastPackingDate;
    private int linenReduction;
    /**
     * A byte, so only -128 to 127 fit; callers passing an int must cast, and larger values wrap
     * around.
     */
    private byte numberOfTransportArticles;
    private PlantDepartment plantDepartment;
    private String plpcExtraInfo;
    private Product product;
    /**
     * Stored as a String, while StandardDeliveryLine holds the same link as a
     * ProductListPerDistributionPoint object.
     */
    private String productListPerDistrPoint;
    /**
     * Also a byte, with the same -128 to 127 range.
     */
    private byte sequenceNumber;
    private TransportArticle transportArticle;
    private String truckLoadPosition;
    private WeighingCategory weighingCategory;

    /**
     * Primitive fields start at 0 or false and object fields at null, except the history list.
     */
    public StandardDelivery() {
    }
    /**
     * Sets only the ID through PersistentObject; all other fields keep their defaults.
     */
    public StandardDelivery(long id) {
        super(id);
    }

    public List getAllStandardDeliveryHistories() {
        return allStandardDeliveryHistories;
    }

    public void setAllStandardDeliveryHistories(List allStandardDeliveryHistories) {
        this.allStandardDeliveryHistories = allStandardDeliveryHistories;
    }

    public String getChangeFlags() {
        return changeFlags;
    }

    public void setChangeFlags(String changeFlags) {
        this.changeFlags = changeFlags;
    }

    /**
     * The boolean getters for cleanReturn, deliverSterile and generatingZeroLines use the get
     * prefix, while correctOverDeliveries and correctShortages use is; code that finds accessors
     * by name must allow for both.
     */
    public boolean getCleanReturn() {
        return cleanReturn;
    }

    public void setCleanReturn(boolean cleanReturn) {
        this.cleanReturn = cleanReturn;
    }

    public long getContractID() {
        return contractID;
    }

    public void setContractID(long contractID) {
        this.contractID = contractID;
    }

    public boolean isCorrectOverDeliveries() {
        return correctOverDeliveries;
    }

    public void setCorrectOverDeliveries(boolean correctOverDeliveries) {
        this.correctOverDeliveries = correctOverDeliveries;
    }

    public boolean isCorrectShortages() {
        return correctShortages;
    }

    public void setCorrectShortages(boolean correctShortages) {
        this.correctShortages = correctShortages;
    }

    public long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public boolean getDeliverSterile() {
        return deliverSterile;
    }

    public void setDeliverSterile(boolean deliverSterile) {
        this.deliverSterile = deliverSterile;
    }

    public DistributionPoint getDistributionPoint() {
        return distributionPoint;
    }

    public void setDistributionPoint(DistributionPoint distributionPoint) {
        this.distributionPoint = distributionPoint;
    }

    public FinishingMethod getFinishingMethod() {
        return finishingMethod;
    }

    public void setFinishingMethod(FinishingMethod finishingMethod) {
        this.finishingMethod = finishingMethod;
    }

    public boolean getGeneratingZeroLines() {
        return generatingZeroLines;
    }

    public void setGeneratingZeroLines(boolean generatingZeroLines) {
        this.generatingZeroLines = generatingZeroLines;
    }

    public Date getLastPackingDate() {
        return lastPackingDate;
    }

    public void setLastPackingDate(Date lastPackingDate) {
        this.lastPackingDate = lastPackingDate;
    }

    public int getLinenReduction() {
        return linenReduction;
    }

    public void setLinenReduction(int linenReduction) {
        this.linenReduction = linenReduction;
    }

    public byte getNumberOfTransportArticles() {
        return numberOfTransportArticles;
    }

    public void setNumberOfTransportArticles(byte numberOfTransportArticles) {
        this.numberOfTransportArticles = numberOfTransportArticles;
    }

    public PlantDepartment getPlantDepartment() {
        return plantDepartment;
    }

    public void setPlantDepartment(PlantDepartment plantDepartment) {
        this.plantDepartment = plantDepartment;
    }

    public String getPlpcExtraInfo() {
        return plpcExtraInfo;
    }

    public void setPlpcExtraInfo(String plpcExtraInfo) {
        this.plpcExtraInfo = plpcExtraInfo;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public String getProductListPerDistrPoint() {
        return productListPerDistrPoint;
    }

    public void setProductListPerDistrPoint(String productListPerDistrPoint) {
        this.productListPerDistrPoint = productListPerDistrPoint;
    }

    public byte getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(byte sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public TransportArticle getTransportArticle() {
        return transportArticle;
    }

    public void setTransportArticle(TransportArticle transportArticle) {
        this.transportArticle = transportArticle;
    }

    public String getTruckLoadPosition() {
        return truckLoadPosition;
    }

    public void setTruckLoadPosition(String truckLoadPosition) {
        this.truckLoadPosition = truckLoadPosition;
    }

    public WeighingCategory getWeighingCategory() {
        return weighingCategory;
    }

    public void setWeighingCategory(WeighingCategory weighingCategory) {
        this.weighingCategory = weighingCategory;
    }
}
