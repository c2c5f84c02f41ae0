/*
 * One response shape serves several GA calls. Each call fills only the fields for that call, and
 * the rest stay null (or zero for webUserID); errorCode is shared by all.
 */
package obvatia.dto.ga;

import obvatia.dto.customer.DTOCustomerInfo;
import obvatia.dto.la.LAProductDTO;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** The answer of a mobile assistant call: GA response. */
@Getter
@Setter
public class GAResponseDTO {
	private String errorCode;
	/** The web user and its customers, on a login or refresh of the customers. */
	private long webUserID;
	private List<DTOCustomerInfo> customers;
	/** The customer's lockers, on a download of the locker data. */
	private List<GALockerDTO> lockers;
	/** The customer's products, on a download of the product data. */
	private List<LAProductDTO> products;
}
