/*
 * Holds the same per-item facts for bundle assembly as business-layer objects from obvatia.bl
 * rather than as REST resources, plus a businessUnitID. It has only getters and setters, and none
 * of them validates, copies or converts a value. Its field list matches
 * UniqueItemInfoForBundleAssemblyDTO except that it adds businessUnitID and lacks
 * authorizedBusinessUnitForItem. Like that class, it does not implement Serializable.
 */
package obvatia.rest.client.dtos.bundle;

import obvatia.bl.customer.Customer;
import obvatia.bl.garment.Stay;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

public class UniqueItemInfoForBundleAssemblyQueryDTO
{
    private long uniqueItemID;
    /**
     * Defaults to 0 until set. It is the only field here with no match in the resource-typed DTO.
     */
    private long businessUnitID;
    private int poolItem;  
    private int bundleSize;  
    /**
     * The five object fields start as null and are held by reference, so each getter returns the
     * very object that was passed to its setter.
     */
    private Stay stay;    
    private Product product;
    private SizeDefinition sizeDefinition;
    private FinishingMethod finishingMethod;
    private Customer customer;
    private long prevStayID;
    private int prevStayNumber;
    private boolean customerOwned;
    /**
     * Neither wash count is bounded or checked against the other, so any int, including a negative
     * one, is stored as given.
     */
    private int maxWashes;
    private int itemTotalWashes; 
    private boolean prohibitDeliveryFlags;
    /**
     * Zero when never set, the same as an explicit 0, so an unset value cannot be told apart from
     * an assigned one.
     */
    private long currentUniqueBundleID;
    private boolean activePLPC;

    /**
     * Leaves all fields at their defaults. Callers fill it through the setters in any order, since
     * no setter depends on another.
     */
    public UniqueItemInfoForBundleAssemblyQueryDTO()
    {
        
    }

    public long getUniqueItemID()
    {
        return uniqueItemID;
    }

    public void setUniqueItemID(long uniqueItemID)
    {
        this.uniqueItemID = uniqueItemID;
    }

    public long getBusinessUnitID()
    {
        return businessUnitID;
    }

    public void setBusinessUnitID(long businessUnitID)
    {
        this.businessUnitID = businessUnitID;
    }

    public int getPoolItem()
    {
        return poolItem;
    }

    public void setPoolItem(int poolItem)
    {
        this.poolItem = poolItem;
    }

    public int getBundleSize()
    {
        return bundleSize;
    }

    public void setBundleSize(int bundleSize)
    {
        this.bundleSize = bundleSize;
    }

    public Stay getStay()
    {
        return stay;
    }

    public void setStay(Stay stay)
    {
        this.stay = stay;
    }

    public Product getProduct()
    {
        return product;
    }

    public void setProduct(Product product)
    {
        this.product = product;
    }

    public SizeDefinition getSizeDefinition()
    {
        return sizeDefinition;
    }

    public void setSizeDefinition(SizeDefinition sizeDefinition)
    {
        this.sizeDefinition = sizeDefinition;
    }

    public Customer getCustomer()
    {
        return customer;
    }

    /**
     * Accepts null, which clears the stored customer.
     */
    public void setCustomer(Customer customer)
    {
        this.customer = customer;
    }

    public FinishingMethod getFinishingMethod()
    {
        return finishingMethod;
    }

    public void setFinishingMethod(FinishingMethod finishingMethod)
    {
        this.finishingMethod = finishingMethod;
    }

    public long getPrevStayID()
    {
        return prevStayID;
    }

    public void setPrevStayID(long prevStayID)
    {
        this.prevStayID = prevStayID;
    }

    public int getPrevStayNumber()
    {
        return prevStayNumber;
    }

    public void setPrevStayNumber(int prevStayNumber)
    {
        this.prevStayNumber = prevStayNumber;
    }

    public boolean isCustomerOwned()
    {
        return customerOwned;
    }

    public void setCustomerOwned(boolean customerOwned)
    {
        this.customerOwned = customerOwned;
    }

    public int getMaxWashes()
    {
        return maxWashes;
    }

    public void setMaxWashes(int maxWashes)
    {
        this.maxWashes = maxWashes;
    }

    public int getItemTotalWashes()
    {
        return itemTotalWashes;
    }

    public void setItemTotalWashes(int itemTotalWashes)
    {
        this.itemTotalWashes = itemTotalWashes;
    }

    public boolean isProhibitDeliveryFlags()
    {
        return prohibitDeliveryFlags;
    }

    public void setProhibitDeliveryFlags(boolean prohibitDeliveryFlags)
    {
        this.prohibitDeliveryFlags = prohibitDeliveryFlags;
    }

    public long getCurrentUniqueBundleID()
    {
        return currentUniqueBundleID;
    }

    public void setCurrentUniqueBundleID(long currentUniqueBundleID)
    {
        this.currentUniqueBundleID = currentUniqueBundleID;
    }

    public boolean isActivePLPC()
    {
        return activePLPC;
    }

    public void setActivePLPC(boolean activePLPC)
    {
        this.activePLPC = activePLPC;
    }
    
}
