/*
 * Holds one constant whose type string equals its own name. getType returns that string for use as
 * the exception message.
 */
package obvatia.exceptions;

/** Typed reasons that are passed as the message of a ServerArchipelException. */
public enum ExceptionTypeEnum {
    ROUTE_CONTROL_SETTLED("ROUTE_CONTROL_SETTLED");

    private final String type;

    ExceptionTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
