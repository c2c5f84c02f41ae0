/*
 * Delivery settings of a customer: container and bundle handling, allocation method, shortage and
 * over-delivery corrections, signature, and how delivery and consignment notes are printed and
 * laid out.
 */
package obvatia.rest.gateway.dtos.customer;

import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: customer delivery info. */
@Getter
@Setter
public class CustomerDeliveryInfo {
	private boolean completenessCheckContainer;
	private boolean bulkPacking;
	private int allocationMethod;
	private boolean useBundles;
	private boolean correctionShortages;
	private boolean correctOverDeliveries;
	private boolean passerByCustomer;
	private boolean signatureRequired;
	private boolean suppressPrintDelNote;
	private String deliveryNoteLayoutCode;
	private int delNoteForBulkPutUpItems;
	private boolean deliveryNoteWithPrices;
	private int consignmentNoteLevel;
	private String consigmentNoteLayoutCode;
}
