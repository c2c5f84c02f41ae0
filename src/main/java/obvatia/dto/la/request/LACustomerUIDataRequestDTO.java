package obvatia.dto.la.request;

import lombok.Getter;
import lombok.Setter;

/** The request of a mobile assistant call: lacustomer uidata request. */
@Getter
@Setter
public class LACustomerUIDataRequestDTO {
	private String appVersion;
	private long webUserID;
	private long customerID;
	private boolean downloadStockRotation;
}
