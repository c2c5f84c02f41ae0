/*
 * Holds a system user, a password and a station number for each of the four apps LA, GA, CI and
 * IDA; Lombok generates the accessors, and every value starts null until it is set.
 */
package obvatia.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * The system user, password and workstation (station number) under which the server opens the
 * sessions of the web-user mobile apps: linen (LA), garment (GA), client item tag (CI) and item
 * dispense (IDA) assistants.
 */
@Getter
@Setter
public class MobileRestProperties {

	private String systemUserLA;
	private String passwordLA;
	private String stationNumberLA;
	private String systemUserGA;
	private String passwordGA;
	private String stationNumberGA;
	private String systemUserCI;
	private String passwordCI;
	private String stationNumberCI;
	private String systemUserIDA;
	private String passwordIDA;
	private String stationNumberIDA;
}
