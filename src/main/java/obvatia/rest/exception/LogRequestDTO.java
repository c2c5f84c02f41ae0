/*
 * Carries the details of one logged request as a plain mutable holder. The constructor fills the
 * request time, transaction type, URL, function, HTTP status and result body. Customer number,
 * error code and web user start null and are filled later through their setters. No method checks
 * or derives anything: each getter returns what the constructor or the last setter stored.
 */
package obvatia.rest.exception;

import java.sql.Timestamp;

public class LogRequestDTO {
    private Timestamp requestTimestamp;
    private String transactionType;
    private String fullUrl;
    private String function;
    /**
     * Kept as a primitive int, so it always holds a number, and the constructor requires one.
     */
    private int httpStatus;
    private String resultBody;
    /**
     * Not set by the constructor, so it stays null until setCustomerNumber is called, and the same
     * holds for errorCode and webuser below.
     */
    private String customerNumber;
    private String errorCode;
    private String webuser;

    /**
     * The explicit super() only reaches Object's constructor; the three fields after resultBody
     * are left to their setters.
     */
    public LogRequestDTO (Timestamp requestTimestamp, String transactionType, String fullUrl, String function, int httpStatus, String resultBody) {
        super();

        this.requestTimestamp = requestTimestamp;
        this.transactionType = transactionType;
        this.fullUrl = fullUrl;
        this.function = function;
        this.httpStatus = httpStatus;
        this.resultBody = resultBody;
    }

    public Timestamp getRequestTimestamp () {
        return this.requestTimestamp;
    }

    public void setRequestTimestamp (Timestamp requestTimestamp) {
        this.requestTimestamp = requestTimestamp;
    }

    public String getTransactionType () {
        return this.transactionType;
    }

    public void setTransactionType (String transactionType) {
        this.transactionType = transactionType;
    }

    public String getFullUrl () {
        return this.fullUrl;
    }

    public void setFullUrl (String fullUrl) {
        this.fullUrl = fullUrl;
    }

    public String getFunction () {
        return this.function;
    }

    public void setFunction (String function) {
        this.function = function;
    }

    public int getHttpStatus () {
        return this.httpStatus;
    }

    public void setHttpStatus (int httpStatus) {
        this.httpStatus = httpStatus;
    }

    public String getResultBody () {
        return this.resultBody;
    }

    public void setResultBody (String resultBody) {
        this.resultBody = resultBody;
    }

    public String getCustomerNumber () {
        return this.customerNumber;
    }

    public void setCustomerNumber (String customerNumber) {
        this.customerNumber = customerNumber;
    }

    public String getErrorCode () {
        return errorCode;
    }

    public void setErrorCode (String errorCode) {
        this.errorCode = errorCode;
    }

    public String getWebuser() {
        return webuser;
    }

    public void setWebuser(String webuser) {
        this.webuser = webuser;
    }
}
