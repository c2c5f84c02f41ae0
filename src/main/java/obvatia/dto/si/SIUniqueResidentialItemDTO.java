/*
 * A flat Lombok bean of IDs, names and codes. Nothing links clientID to clientNumber, and the room
 * number is text, so it can hold letters.
 */
package obvatia.dto.si;

import lombok.Getter;
import lombok.Setter;

/** The data of a mobile assistant call: SI unique residential item (a scanned item with its client, customer and product). */
@Getter
@Setter
public class SIUniqueResidentialItemDTO {
	private long uniqueResidentialItemID;
	private String primaryID;
	private String secondaryID;
	private long clientID;
	private long clientNumber;
	private String clientName;
	private String roomNumber;
	private long customerNumber;
	private String customerName;
	private String productCode;
	private String sizeCode;
	private String finishingMethodCode;
}
