/*
 * One employment of a wearer: its department, distribution point, delivery point, locker and bank,
 * plus its function, dispenser, card and dispense credit.
 */
package obvatia.rest.gateway.dtos;

import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: wearer employment. */
@Getter
@Setter
public class WearerEmploymentDTO {
	private long customerNumber;
	private long wearerNumber;
	private long departmentNumber;
	private long distributionPointNumber;
	private String deliveryPoint;
	private String locker;
	private String bank;
	private int sequenceNumber;
	private String wearerFunctionCode;
	private String garmentDispenserCode;
	private String cardNumber;
	private int dispenseCredit;
}
