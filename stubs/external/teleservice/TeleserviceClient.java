// Stand-in for the teleservice call-centre system: outside code that no registry serves. It answers
// unavailable: nothing is exported and no contact is imported.
package external.teleservice;

import java.util.Collections;
import java.util.List;

public class TeleserviceClient {

	/** Sends the contact's result; false: the system is unavailable. */
	public boolean exportResult(long contactID, String body) {
		return false;
	}

	/** The new contacts (customer number, notes) from the system: none, it is unavailable. */
	public List<String[]> fetchContacts() {
		return Collections.emptyList();
	}
}
