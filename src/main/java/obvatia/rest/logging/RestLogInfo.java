package obvatia.rest.logging;

import org.springframework.stereotype.Component;
import org.springframework.web.context.annotation.RequestScope;

/**
 * Request-scoped holder of the web service log information
 */
@RequestScope
@Component
public class RestLogInfo {

    /**
     * One instance per HTTP request, so values set here never leak across concurrent requests.
     */
    private long   webServiceLogId;
    /**
     * Null until a caller sets it during the request.
     */
    private String messageID;

    /**
     * @return the webServiceLogId
     */
    public long getWebServiceLogId() {
        return webServiceLogId;
    }

    /**
     * @param webServiceLogId the webServiceLogId to set
     */
    public void setWebServiceLogId(long webServiceLogId) {
        this.webServiceLogId = webServiceLogId;
    }

    /**
     * @return the messageID
     */
    public String getMessageID() {
        return messageID;
    }

    /**
     * @param messageID the messageID to set
     */
    public void setMessageID(String messageID) {
        this.messageID = messageID;
    }
}
