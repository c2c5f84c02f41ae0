/*
 * Holds one logged web service call: application, function and transaction type, message IDs and
 * codes, the request body, data and transaction list, the request and response times, the user and
 * customer as text, and the web service process. It is a plain bean whose setters store values as
 * given.
 */
package obvatia.bl.customer;

import java.sql.Timestamp;
import obvatia.bl.PersistentObject;
import obvatia.bl.webservice.WebServiceProcess;

public class WebServiceLog extends PersistentObject {

    private String application;
    private String code;
    /**
     * Customer and web user are kept as strings, not as Customer or WEBUser objects, so setting
     * them looks nothing up.
     */
    private String customer;
    /**
     * The three StringBuilder fields are mutable, and the getters return the same builder, so
     * appending to a returned builder changes the log's content without any setter being called.
     */
    private StringBuilder data;
    private String function;
    private String message;
    private String messageID;
    private StringBuilder requestBody;
    /**
     * The two times are stored independently; nothing here checks that the response follows the
     * request, so a duration taken from them can be negative, and it fails when either time is
     * null.
     */
    private Timestamp requestTimestamp;
    private Timestamp responseTimestamp;
    /**
     * Held as text; the value is neither checked nor mapped here.
     */
    private String returnCode;
    private StringBuilder transactionList;
    private String transactionType;
    private WebServiceProcess webServiceProcess;
    private String webUser;

    public WebServiceLog() {
    }
    public WebServiceLog(long id) {
        super(id);
    }

    public String getApplication() {
        return application;
    }

    public void setApplication(String application) {
        this.application = application;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCustomer() {
        return customer;
    }

    public void setCustomer(String customer) {
        this.customer = customer;
    }

    /**
     * Returns the stored builder itself, which is null until setData is called.
     */
    public StringBuilder getData() {
        return data;
    }

    public void setData(StringBuilder data) {
        this.data = data;
    }

    public String getFunction() {
        return function;
    }

    public void setFunction(String function) {
        this.function = function;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessageID() {
        return messageID;
    }

    public void setMessageID(String messageID) {
        this.messageID = messageID;
    }

    public StringBuilder getRequestBody() {
        return requestBody;
    }

    public void setRequestBody(StringBuilder requestBody) {
        this.requestBody = requestBody;
    }

    public Timestamp getRequestTimestamp() {
        return requestTimestamp;
    }

    public void setRequestTimestamp(Timestamp requestTimestamp) {
        this.requestTimestamp = requestTimestamp;
    }

    public Timestamp getResponseTimestamp() {
        return responseTimestamp;
    }

    public void setResponseTimestamp(Timestamp responseTimestamp) {
        this.responseTimestamp = responseTimestamp;
    }

    public String getReturnCode() {
        return returnCode;
    }

    public void setReturnCode(String returnCode) {
        this.returnCode = returnCode;
    }

    public StringBuilder getTransactionList() {
        return transactionList;
    }

    public void setTransactionList(StringBuilder transactionList) {
        this.transactionList = transactionList;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    public WebServiceProcess getWebServiceProcess() {
        return webServiceProcess;
    }

    public void setWebServiceProcess(WebServiceProcess webServiceProcess) {
        this.webServiceProcess = webServiceProcess;
    }

    public String getWebUser() {
        return webUser;
    }

    public void setWebUser(String webUser) {
        this.webUser = webUser;
    }
}
