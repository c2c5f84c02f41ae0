/*
 * Scheduled processor that turns each row fetched from the teleservice client into a new contact
 * created through PDContact. Element 0 of a row is a customer number, and element 1, when present,
 * holds the notes. Rows whose customer is not found are logged and skipped.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.scan.IScheduledProcessProcessor;
import obvatia.dal.DbUtils;
import obvatia.dal.applicationaccess.PDContact;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.exceptions.ServerArchipelException;

import external.teleservice.TeleserviceClient;

import org.springframework.stereotype.Service;

/**
 * Imports the new contacts of the teleservice system (a stand-in under stubs/): each (customer
 * number, notes) becomes a new contact (status 1) of the customer at the plant's first business unit.
 */
@Service
public class ProcessTeleserviceImportContact implements IScheduledProcessProcessor, MethodObject {

	@Override
	public boolean validateSettings(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException {
		return true;
	}

	@Override
	public void execute(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException {
		PDContact pdContact = getBean(PDContact.class);
		int imported = 0;
		for (String[] row : new TeleserviceClient().fetchContacts()) {
			// The customer number is trimmed and parsed as a long, so a non-numeric value throws
			// NumberFormatException and ends the run. The lookup is not limited to the plant.
			long customerID = DbUtils.queryLong(-1, "select CUSTOMER_ID from CUSTOMER where CUSTOMERNUMBER = ?", Long.parseLong(row[0].trim()));
			if (customerID < 0) {
				logFile.addMessageLinePlusNewLine("Customer " + row[0] + " not found");
				continue;
			}
			Contact contact = new Contact();
			// Each contact takes the highest existing call number plus one. It is read again
			// before every create, so the numbers follow one another within a run.
			contact.setCallNumber(DbUtils.queryLong(0, "select max(CALLNUMBER) from CONTACT") + 1);
			contact.setStatus(1);
			contact.setCustomerLink(new CustomerLink(customerID));
			// Every imported contact goes to the plant's first business unit, looked up again for
			// each row.
			contact.setBusinessUnit(getBean(PDBusinessUnit.class).getFirstBusinessUnitOfPlant(plantProcess.getPlant().getID()));
			// A row with only a customer number gives a contact without notes.
			contact.setContactNotes(row.length > 1 ? row[1] : null);
			pdContact.create(contact);
			imported++;
		}
		logFile.addMessageLinePlusNewLine("Teleservice contacts imported: " + imported);
	}
}
