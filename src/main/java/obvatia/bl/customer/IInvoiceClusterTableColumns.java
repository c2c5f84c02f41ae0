/*
 * Holds fixed integer column positions for a customer table, from the number at 0 to the active
 * flag at 6, plus a column count constant of 8.
 */
package obvatia.bl.customer;

public class IInvoiceClusterTableColumns {
	public static final int CUSTOMER_NUMBER = 0;
	public static final int CUSTOMER_NAME = 1;
	public static final int CUSTOMER_DATE_ACTIVE = 2;
	public static final int CUSTOMER_DATE_INACTIVE = 3;
	public static final int CUSTOMER_SYSTEM_USER = 4;
	public static final int CUSTOMER_TIMESTAMP = 5;
	public static final int CUSTOMER_ACTIVE = 6;
	
	public static final int NUMBER_OF_COLUMNS = 8;
	
	public IInvoiceClusterTableColumns() {
	}
}
