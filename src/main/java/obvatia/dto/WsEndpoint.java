/*
 * Two endpoint values; NONE is the one DTOMobileDeviceInfo starts with.
 */
package obvatia.dto;

/** The web service endpoint that a mobile assistant calls, where the login depends on it. */
public enum WsEndpoint {
    NONE,
    ROUTE_ASSISTANT_DOWNLOAD
}
