package obvatia.bl.webservices.dto;

/**
 * The session of a mobile assistant, sent by the app as JSON with each call: the system user,
 * its password and the workstation (station number) that the device works on.
 */
public record AbsMobileSession(String systemUser, String password, String stationNumber) {
}
