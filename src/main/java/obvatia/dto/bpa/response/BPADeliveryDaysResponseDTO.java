/*
 * Lists delivery days as LocalDate values on top of the basic response fields; the list is null
 * until set.
 */
package obvatia.dto.bpa.response;

import java.time.LocalDate;
import java.util.List;

import obvatia.dto.rest.RestBasicResponseDTO;

import lombok.Getter;
import lombok.Setter;

/** The answer of a mobile assistant call: BPA delivery days response. */
@Getter
@Setter
public class BPADeliveryDaysResponseDTO extends RestBasicResponseDTO {
	private List<LocalDate> deliveryDays;
}
