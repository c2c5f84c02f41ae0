/*
 * Describes one scan validation problem with a type, a code string and a list of message
 * parameters. The three-argument constructor is the only place that assigns all fields, and the
 * two-argument one passes an empty list to it.
 */
package obvatia.rest.client.dtos.scan;

import java.util.List;

/**
 * A validation error or warning of a scan: its type, one of the ScanErrorCodes and the values that the message needs.
 */
public class ScanValidationError {

    private ScanErrorType errorType;
    private String errorCode;
    private List<String> parameters;

    /**
     * Leaves all three fields null, parameters included, so an instance can be built empty and
     * filled through the setters.
     */
    public ScanValidationError() {
    }

    /**
     * Delegates with List.of(), so parameters becomes an empty immutable list rather than null;
     * adding to the list returned by getParameters then throws UnsupportedOperationException.
     */
    public ScanValidationError(ScanErrorType errorType, String errorCode) {
        this(errorType, errorCode, List.of());
    }

    public ScanValidationError(ScanErrorType errorType, String errorCode, List<String> parameters) {
        this.errorType = errorType;
        this.errorCode = errorCode;
        // The given list is stored as is, not copied, so later changes the caller makes to it show
        // here.
        this.parameters = parameters;
    }

    public ScanErrorType getErrorType() {
        return errorType;
    }

    public void setErrorType(ScanErrorType errorType) {
        this.errorType = errorType;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public List<String> getParameters() {
        return parameters;
    }

    public void setParameters(List<String> parameters) {
        this.parameters = parameters;
    }

}
