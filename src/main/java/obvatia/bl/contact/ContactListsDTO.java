/*
 * Carries the two raw lists that IContactMgr.getContactsForRouteCheckIn returns; the declarations
 * do not fix the element types.
 */
package obvatia.bl.contact;

import java.io.Serializable;
import java.util.List;

/** The contacts of a route check-in and those of them not completed yet. */
public class ContactListsDTO implements Serializable {

    /**
     * Fixed version for Java serialization; changing it stops earlier serialized forms from being
     * read back.
     */
    private static final long serialVersionUID = 1L;

    private List contacts;
    private List notCompletedContacts;

    public ContactListsDTO() {
    }

    public List getContacts() {
        return contacts;
    }

    public void setContacts(List contacts) {
        this.contacts = contacts;
    }

    public List getNotCompletedContacts() {
        return notCompletedContacts;
    }

    public void setNotCompletedContacts(List notCompletedContacts) {
        this.notCompletedContacts = notCompletedContacts;
    }
}
