/*
 * Holds a dialog's ID, code and description, and whether it is assigned, with one-line accessors.
 */
package obvatia.dto.customer;

import java.io.Serializable;

/** A web menu dialog as offered to a web user. */
public class DTOWebUserDialog implements Serializable {

    private static final long serialVersionUID = 1L;

    private long webMenuDialogID;
    private String code;
    private String description;
    /**
     * Defaults to false, so a new instance reads as not assigned until setAssigned(true) runs. The
     * flag is stored, not looked up.
     */
    private boolean assigned;

    public long getWebMenuDialogID() { return webMenuDialogID; }
    public void setWebMenuDialogID(long webMenuDialogID) { this.webMenuDialogID = webMenuDialogID; }
    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public boolean isAssigned() { return assigned; }
    public void setAssigned(boolean assigned) { this.assigned = assigned; }
}
