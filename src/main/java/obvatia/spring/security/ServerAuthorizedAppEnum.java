/*
 * Application names accepted at login; valueOf matches them exactly, letter case included.
 */
package obvatia.spring.security;

public enum ServerAuthorizedAppEnum {
    CLIENT, WOF, PAL, RERE, MSL, MUA, GENERAL, GATEWAY, LPS, UHFC, GD, MOBILE_GATEWAY
}
