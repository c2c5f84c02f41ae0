/*
 * Serializable with a fixed serialVersionUID; only the four-argument constructor sets values,
 * since there are no setters, and the no-argument constructor leaves 0, null and false.
 */
package obvatia.bl.customer;

import java.io.Serializable;

/** A web user of a customer as the customer screen lists it. */
public class WebUserInfoDTO implements Serializable {

    private static final long serialVersionUID = 1L;
    private long id;
    private String loginName;
    private String emailAddress;
    private boolean active;


    public WebUserInfoDTO() {
    }

    /**
     * Stores the values as given, without checks.
     */
    public WebUserInfoDTO(long id, String loginName, String emailAddress, boolean active) {
        this.id = id;
        this.loginName = loginName;
        this.emailAddress = emailAddress;
        this.active = active;
    }

    public long getId() {
        return id;
    }

    public String getLoginName() {
        return loginName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public boolean isActive() {
        return active;
    }
}
