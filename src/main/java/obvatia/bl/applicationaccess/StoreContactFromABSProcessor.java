/*
 * Creates or updates a contact through PDContact and, when the contact came from a web user, has a
 * notification e-mail made for that user.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.MethodObject;
import obvatia.bl.contact.ContactNotificationEmailToWebUserCreator;
import obvatia.dal.applicationaccess.PDContact;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Service;

/**
 * Stores a customer contact entered or changed in the laundry's own program (ABS): creates or
 * updates it and, for a contact that a web user reported, queues the notification e-mail to
 * that web user.
 */
@Service
public class StoreContactFromABSProcessor implements MethodObject {

	private PDContact pdContact;
	private ContactNotificationEmailToWebUserCreator contactNotificationEmailToWebUserCreator;

	public void storeContact(Contact contact) throws ServerArchipelException {
		// An id of 0 or below marks a contact not yet stored, so it is created. Any other id
		// updates the stored row.
		if (contact.getID() <= 0) {
			pdContact.create(contact);
		} else {
			pdContact.store(contact);
		}
		// The check runs after saving, so new and updated contacts from a web user both get the
		// notification.
		if (contact.getCreatedByWebUser() != null) {
			contactNotificationEmailToWebUserCreator.createABSNotificationMailToWebUser(contact);
		}
	}
}
