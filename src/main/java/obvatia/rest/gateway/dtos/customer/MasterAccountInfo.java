/*
 * Master account link of a customer, by ID and number, with its association type and its price
 * list and product restriction flags.
 */
package obvatia.rest.gateway.dtos.customer;

import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: master account info. */
@Getter
@Setter
public class MasterAccountInfo {
	private int masterAccount;
	private long masterAccountID;
	private long masterAccountNumber;
	private int associationType;
	private boolean inheritMAPriceList;
	private boolean restrictOnMAProduct;
}
