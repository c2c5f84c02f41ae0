package obvatia.dto.la.request;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: larefresh customers request. */
@Getter
@Setter
public class LARefreshCustomersRequestDTO {
	private long webUserID;
}
