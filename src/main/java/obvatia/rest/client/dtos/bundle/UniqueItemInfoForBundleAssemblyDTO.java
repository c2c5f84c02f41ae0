/*
 * Holds per-item facts for bundle assembly as REST resource objects and primitives, with no logic
 * beyond field access. Its fields match UniqueItemInfoForBundleAssemblyQueryDTO one for one, with
 * three differences: it holds resource types where that class holds business-layer types, it has
 * no businessUnitID, and it adds authorizedBusinessUnitForItem. Unlike the bundle and label DTOs,
 * it does not implement Serializable, so Java serialization cannot write it as it stands.
 */
package obvatia.rest.client.dtos.bundle;

import obvatia.rest.client.entities.CustomerResource;
import obvatia.rest.client.entities.FinishingMethodResource;
import obvatia.rest.client.entities.ProductResource;
import obvatia.rest.client.entities.SizeDefinitionResource;
import obvatia.rest.client.entities.StayResource;

public class UniqueItemInfoForBundleAssemblyDTO
{
    /**
     * Primitive fields that are never set keep the Java defaults, so an ID of 0 here cannot be
     * told apart from a value that was never assigned.
     */
    private long uniqueItemID;
    private int poolItem;  
    private int bundleSize;  
    /**
     * Each resource reference starts as null. It is stored and returned as the same object, with
     * no copy and no null check.
     */
    private StayResource stay;    
    private ProductResource product;
    private SizeDefinitionResource sizeDefinition;
    private FinishingMethodResource finishingMethod;
    private CustomerResource customer;
    /**
     * Set apart from stay, and nothing in this class keeps prevStayID or prevStayNumber consistent
     * with the stay object.
     */
    private long prevStayID;
    private int prevStayNumber;
    private boolean customerOwned;
    /**
     * No setter bounds maxWashes or itemTotalWashes or compares one with the other, so negative
     * values, or a total above the maximum, are stored as given.
     */
    private int maxWashes;
    private int itemTotalWashes; 
    private boolean prohibitDeliveryFlags;
    private long currentUniqueBundleID;
    private boolean activePLPC;
    /**
     * Has no counterpart in the query DTO, which carries businessUnitID instead. It is false if
     * never set.
     */
    private boolean authorizedBusinessUnitForItem;
    
    /**
     * Builds an empty instance for filling through the setters. Every field keeps its default
     * until set, and setters can run in any order because none reads another field.
     */
    public UniqueItemInfoForBundleAssemblyDTO()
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

    public StayResource getStay()
    {
        return stay;
    }

    /**
     * Replaces the stored stay reference, and passing null clears it.
     */
    public void setStay(StayResource stay)
    {
        this.stay = stay;
    }

    public ProductResource getProduct()
    {
        return product;
    }

    public void setProduct(ProductResource product)
    {
        this.product = product;
    }

    public SizeDefinitionResource getSizeDefinition()
    {
        return sizeDefinition;
    }

    public void setSizeDefinition(SizeDefinitionResource sizeDefinition)
    {
        this.sizeDefinition = sizeDefinition;
    }

    public FinishingMethodResource getFinishingMethod()
    {
        return finishingMethod;
    }

    public void setFinishingMethod(FinishingMethodResource finishingMethod)
    {
        this.finishingMethod = finishingMethod;
    }

    public CustomerResource getCustomer()
    {
        return customer;
    }

    public void setCustomer(CustomerResource customer)
    {
        this.customer = customer;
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

    public boolean isAuthorizedBusinessUnitForItem()
    {
        return authorizedBusinessUnitForItem;
    }

    public void setAuthorizedBusinessUnitForItem(boolean authorizedBusinessUnitForItem)
    {
        this.authorizedBusinessUnitForItem = authorizedBusinessUnitForItem;
    }
}
