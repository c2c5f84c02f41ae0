/*
 * Plain holder for a unique item's ID, an int poolItem value and a business unit ID. Only the
 * default constructor exists, so all three start at zero until their setters are called.
 */
package obvatia.dtos.scanning;

public class UniqueItemInfoDTO{
	
	private long uniqueItemID;
	private int poolItem;
	private long businessUnit;
	
	public long getUniqueItemID() {
		return uniqueItemID;
	}
	public void setUniqueItemID(long uniqueItemID) {
		this.uniqueItemID = uniqueItemID;
	}
	public int getPoolItem() {
		return poolItem;
	}
	public void setPoolItem(int poolItem) {
		this.poolItem = poolItem;
	}
	public long getBusinessUnit() {
		return businessUnit;
	}
	public void setBusinessUnit(long businessUnit) {
		this.businessUnit = businessUnit;
	}
}
