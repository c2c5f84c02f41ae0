/*
 * One purchase order line: product and size under both the own and the supplier codes, ordered,
 * received, cancelled and confirmed quantities as primitive ints, a float purchase price and a
 * unique item flag.
 */
package obvatia.rest.gateway.dtos;

import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: purchase order line. */
@Getter
@Setter
public class PurchaseOrderLineDTO {
	private String productCode;
	private String supplierProductCode;
	private String sizeCode;
	private String sizeDescription;
	private int quantityOrdered;
	private int quantityReceived;
	private int quantityCancelled;
	private int quantityConfirmed;
	private float purchasePrice;
	private boolean uniqueItem;
	private String remark;
	private String productDescription;
	private String supplierSizeCode;
}
