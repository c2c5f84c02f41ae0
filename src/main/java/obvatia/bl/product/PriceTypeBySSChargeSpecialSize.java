/*
 * Maps the stored option number to its price types, and only isForSalesPrice reads the numbers.
 */
package obvatia.bl.product;

/**
 * The price types that the charge for special sizes applies to, as the setting
 * SIZESPECIALCHARGEOPTIONS holds them: 1 sales prices, 2 wash prices, 3 both.
 */
public enum PriceTypeBySSChargeSpecialSize {

	SALES(1), WASH(2), SALES_AND_WASH(3);

	private final int option;

	PriceTypeBySSChargeSpecialSize(int option) {
		this.option = option;
	}

	/**
	 * True for 1 or 3, while 2 and any number outside the enum, such as 0, give false.
	 */
	public static boolean isForSalesPrice(int option) {
		return option == SALES.option || option == SALES_AND_WASH.option;
	}
}
