/*
 * Persistent contact cause that adds nothing of its own to PersistentObjectDesc; both constructors
 * only pass on to the parent.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObjectDesc;

/** The cause of a customer contact, with its descriptions per language. */
public class ContactCause extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	public ContactCause() {
	}

	public ContactCause(long id) {
		super(id);
	}
}
