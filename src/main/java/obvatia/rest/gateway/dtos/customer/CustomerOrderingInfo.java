/*
 * Ordering settings of a customer: soil counting, linen return, standard quantity definition,
 * communication method, occupancy import, forecasting and the ordering stockroom code.
 */
package obvatia.rest.gateway.dtos.customer;

import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: customer ordering info. */
@Getter
@Setter
public class CustomerOrderingInfo {
	private boolean soilCount;
	private int returnLinen;
	private int standardQuantityDefinition;
	private String communicationMethodCode;
	private boolean importOccupancyHHT;
	private int customerRelated;
	private boolean inscanBasedForecast;
	private String orderingStockroomCode;
}
