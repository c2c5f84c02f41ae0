package obvatia.dto.tla.request;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: TLA mark ready for transfer request. */
@Getter
@Setter
public class TLAMarkReadyForTransferRequestDTO {
	private long routeControlID;
	private boolean deleteNotVisitedStops;
}
