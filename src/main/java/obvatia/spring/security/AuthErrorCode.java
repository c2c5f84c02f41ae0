/*
 * Login failure reasons; their names are used as the error message text.
 */
package obvatia.spring.security;

public enum AuthErrorCode {
    WRONG_CREDENTIALS,
    USER_INACTIVE,
    USER_LOCKED;
}
