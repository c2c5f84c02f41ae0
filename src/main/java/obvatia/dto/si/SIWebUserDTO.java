package obvatia.dto.si;

import lombok.Getter;
import lombok.Setter;

/** The data of a mobile assistant call: siweb user. */
@Getter
@Setter
public class SIWebUserDTO {
	private String errorCode;
	private long webUserID;
	private String nrOfCustomers;
	private String absInterfaceVersion;
}
