/*
 * Persistent record of one numbered touch-screen page with a description, customer and
 * distribution-point IDs, two flags and a list of product IDs; it holds state only.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

import java.util.List;

public class TouchScreenPage extends PersistentObject {

	/**
	 * Kept as a bare int; this class gives its values no meaning.
	 */
	private int application;
	private int pageNumber;
	private String description;
	/**
	 * Both IDs are primitive longs, so an unset one reads as 0.
	 */
	private long customerID;
	private long distributionPointID;
	private boolean sales;
	/**
	 * Null until setProductIDs is called; no list is created here.
	 */
	private List<Long> productIDs;
	private boolean bagTagSoilCount;


	public TouchScreenPage() {
	}

	public TouchScreenPage(long id) {
		super(id);
	}

	public int getApplication() {
		return application;
	}

	public void setApplication(int application) {
		this.application = application;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public long getDistributionPointID() {
		return distributionPointID;
	}

	public void setDistributionPointID(long distributionPointID) {
		this.distributionPointID = distributionPointID;
	}

	public boolean isSales() {
		return sales;
	}

	public void setSales(boolean sales) {
		this.sales = sales;
	}

	public boolean isBagTagSoilCount() {
		return bagTagSoilCount;
	}

	public void setBagTagSoilCount(boolean bagTagSoilCount) {
		this.bagTagSoilCount = bagTagSoilCount;
	}

	/**
	 * Returns the stored list itself, so any change a caller makes to it changes this page.
	 */
	public List<Long> getProductIDs() {
		return productIDs;
	}

	public void setProductIDs(List<Long> productIDs) {
		this.productIDs = productIDs;
	}
}
