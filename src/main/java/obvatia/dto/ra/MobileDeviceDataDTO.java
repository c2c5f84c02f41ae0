/*
 * Response body of the route assistant download: one Lombok bean holding an error code and nine
 * lists. Each list is null, not empty, until its setter is called, so readers must check it before
 * iterating.
 */
package obvatia.dto.ra;

import obvatia.bl.billing.StopVO;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** The route assistant's download: the route controls that it takes on the road and what it shows of them. */
@Getter
@Setter
public class MobileDeviceDataDTO {
	private String errorCode;
	/** The route controls of the plant ready for the route assistant, with their stops. */
	private List<RouteControlDTO> routeControls;
	/**
	 * stops uses StopVO from the billing package instead of a DTO from this package.
	 */
	private List<StopVO> stops;
	/** The contact persons, delivery point images and new contact follow-up notes of the stops' customers. */
	private List<ContactPersonDTO> contactPersons;
	private List<DeliveryPointImageDTO> deliveryPointImages;
	private List<ContactFollowUpNoteDTO> contactFollowUpNotes;
	private List<FlagDTO> flags;
	private List<GenderDTO> genders;
	private List<ModificationGroupDTO> modificationGroups;
}
