/*
 * Container settings of a customer: only the owned container setting, as an int.
 */
package obvatia.rest.gateway.dtos.customer;

import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: customer container info. */
@Getter
@Setter
public class CustomerContainerInfo {
	private int ownedContainer;
}
