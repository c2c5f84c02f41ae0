/*
 * Serves as the element type of IContactMgr.getContactsForWeb; it holds no fields of its own.
 */
package obvatia.bl.contact;

import java.io.Serializable;

/** A contact as the web portal shows it. */
public class ContactWebDTO implements Serializable {

    private static final long serialVersionUID = 1L;


    public ContactWebDTO() {
    }
}
