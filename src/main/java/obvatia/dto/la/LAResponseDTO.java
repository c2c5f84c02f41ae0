/*
 * One Serializable reply type serves several calls. Each call fills only the fields it concerns
 * and leaves the others null or 0. Lombok generates all getters and setters.
 */
package obvatia.dto.la;

import java.io.Serializable;

import obvatia.dto.customer.DTOCustomerInfo;
import obvatia.dto.eca.ECALiveSearchItemLineDTO;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** The Linen Assistant's answer to a call; its error code is set when the call failed. */
@Getter
@Setter
public class LAResponseDTO implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Stays null unless a caller sets it.
	 */
	private String errorCode;
	/** The web user and its customers, on a login or refresh of the customers. */
	private long webUserID;
	private List<DTOCustomerInfo> customers;
	/** The customer's departments (ID, number, name), on a download of the department data. */
	private List<ECALiveSearchItemLineDTO> departments;
	/** The product list lines of the customer's distribution points, on a download of the PLPD data. */
	private List<LAPlpdDTO> plpds;
	/** The customer's products, on a download of the product data. */
	private List<LAProductDTO> products;
}
