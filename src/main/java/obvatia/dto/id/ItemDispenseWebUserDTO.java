/*
 * Lombok generates the accessors. Nothing here initialises errorCode or the two lists, so each
 * stays null until a caller sets it.
 */
package obvatia.dto.id;

import obvatia.dto.customer.DTOCustomerInfo;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** The answer of item dispense's synchronisation: the web user, its customers and the garment flags in its language. */
@Getter
@Setter
public class ItemDispenseWebUserDTO {
	private String errorCode;
	private long webUserID;
	private List<DTOCustomerInfo> customers;
	private List<ItemDispenseFlagDTO> flags;
}
