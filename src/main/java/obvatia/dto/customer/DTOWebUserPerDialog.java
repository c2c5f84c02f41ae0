/*
 * Holds a web user's ID, login name and active flag through one-line accessors.
 */
package obvatia.dto.customer;

import java.io.Serializable;

/** A web user linked to a web menu dialog. */
public class DTOWebUserPerDialog implements Serializable {

    private static final long serialVersionUID = 1L;

    private long webUserID;
    private String loginName;
    /**
     * Defaults to false, so a user reads as inactive until setActive(true) is called.
     */
    private boolean active;

    public long getWebUserID() { return webUserID; }
    public void setWebUserID(long webUserID) { this.webUserID = webUserID; }
    public String getLoginName() { return loginName; }
    public void setLoginName(String loginName) { this.loginName = loginName; }
    public boolean isActive() { return active; }
    public void setActive(boolean active) { this.active = active; }
}
