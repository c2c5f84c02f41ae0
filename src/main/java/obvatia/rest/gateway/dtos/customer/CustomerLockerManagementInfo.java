/*
 * Locker settings of a customer: whether lockers must be used, the rent and service charge
 * settings, and fixedNumberBank.
 */
package obvatia.rest.gateway.dtos.customer;

import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: customer locker management info. */
@Getter
@Setter
public class CustomerLockerManagementInfo {
	private boolean useLockerObligated;
	private int chargeRent;
	private int chargeService;
	private int fixedNumberBank;
}
