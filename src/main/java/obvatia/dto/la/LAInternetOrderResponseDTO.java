/*
 * A mutable Lombok bean in which errorCode and the order list stay null until set.
 */
package obvatia.dto.la;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** The answer of the linen assistant's internet orders: the customer's orders entered on the web and not processed yet. */
@Getter
@Setter
public class LAInternetOrderResponseDTO {
	private String errorCode;
	private List<LAInternetOrderDTO> internetOrders;
}
