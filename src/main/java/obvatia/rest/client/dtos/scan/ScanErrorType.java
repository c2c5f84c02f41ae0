/*
 * Two scan error severities, WARNING and ERROR, with no further data.
 */
package obvatia.rest.client.dtos.scan;

public enum ScanErrorType {

    WARNING, ERROR

}
