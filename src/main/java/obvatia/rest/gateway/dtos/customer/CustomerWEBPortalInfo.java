/*
 * Web portal switches of a customer: whether it may order online, which kinds of items it may
 * order, and which levels it maintains.
 */
package obvatia.rest.gateway.dtos.customer;

import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: customer WEB portal info. */
@Getter
@Setter
public class CustomerWEBPortalInfo {
	private boolean internetOrdering;
	private boolean orderSalesItems;
	private boolean orderGarments;
	private boolean orderLinen;
	private boolean garmentsUseFunctions;
	private boolean maintainStockLevels;
	private boolean maintainStdDelLevels;
}
