/*
 * A persistent count result for a customer's product line at a stop. It holds the scanned code,
 * the date of the count, and two separate totals, one of scans and one of items. It only holds
 * values.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.ProductListPerCustomer;

public class ScanAndCount extends PersistentObject {

	private ProductListPerCustomer productListPerCustomer;

	public ScanAndCount() {
		super();
	}

	public ScanAndCount(final long id) {
		super(id);
	}

	public ProductListPerCustomer getProductListPerCustomer() {
		return productListPerCustomer;
	}

	public void setProductListPerCustomer(final ProductListPerCustomer productListPerCustomer) {
		this.productListPerCustomer = productListPerCustomer;
	}

	private Stop stop;
	private String code;
	private java.util.Date scanDate;
	/**
	 * Both counts are longs kept apart and start at 0 on a new object; setting one never changes
	 * the other.
	 */
	private long scanCount;
	private long itemCount;

	public Stop getStop() {
		return stop;
	}

	public void setStop(final Stop stop) {
		this.stop = stop;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public java.util.Date getScanDate() {
		return scanDate;
	}

	public void setScanDate(java.util.Date scanDate) {
		this.scanDate = scanDate;
	}

	public long getScanCount() {
		return scanCount;
	}

	public void setScanCount(long scanCount) {
		this.scanCount = scanCount;
	}

	public long getItemCount() {
		return itemCount;
	}

	public void setItemCount(long itemCount) {
		this.itemCount = itemCount;
	}
}
