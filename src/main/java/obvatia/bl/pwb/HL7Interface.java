/*
 * Works in two steps, and the order matters: initialize must be called with a plant before
 * doImport, because the folder setting is read for that plant and the department lookup calls
 * plant.getID(). doImport lists the folder and passes the lines of each file to importMessage.
 * importMessage parses the segments and then updates or inserts one CLIENT row through direct SQL.
 */
package obvatia.bl.pwb;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Timestamp;

import obvatia.bl.GenericService;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;

import org.springframework.stereotype.Service;

/**
 * Imports the admissions of residents that a care home's system sends as HL7 messages (one file
 * per message, segments on separate lines, fields split by '|', components by '^') from the
 * folder of the setting IMPDIRHL7: the PID segment gives the resident's code (PID-3) and name
 * (PID-5, family^given), the PV1 segment the department code (PV1-3, first component) of the
 * customer. A known resident (same legacy code) gets the new name; an unknown one is added as a
 * resident client (client type 1) of the department's customer. A file that is read is moved to
 * the sub-folder "processed".
 */
@Service
public class HL7Interface extends GenericService {

	private Plant plant;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	public void initialize(Plant plant) {
		this.plant = plant;
	}

	public void doImport() throws ServerArchipelException {
		String dirPath = systemSettingsAndModulesMgr.getStringSettingValue(plant, "IMPDIRHL7");
		// A blank or null setting, or a path that listFiles can't read as a folder (it then
		// returns null), ends the run with nothing done. The isFile filter leaves out sub-folders,
		// including processed itself.
		File[] files = dirPath == null || dirPath.isBlank() ? null : new File(dirPath).listFiles(File::isFile);
		if (files == null) {
			return;
		}
		File done = new File(dirPath, "processed");
		done.mkdirs();
		for (File file : files) {
			try {
				importMessage(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
				// The file is moved only after importMessage returns, and that includes the skip
				// cases, so a skipped message is moved too. REPLACE_EXISTING overwrites an older
				// file of the same name in processed. An IOException is logged and leaves the file
				// in place; a ServerArchipelException ends the whole loop.
				Files.move(file.toPath(), new File(done, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				ExceptionHandlerServer.handleWithLogOnly(e, file.getPath());
			}
		}
	}

	/** Imports one message; a message without PID segment or with an unknown department is skipped. */
	void importMessage(Iterable<String> segments) throws ServerArchipelException {
		String code = null;
		String name = null;
		String firstName = null;
		String department = null;
		for (String segment : segments) {
			// The limit -1 keeps trailing empty fields, so the length checks count them, and a
			// later PID or PV1 segment overwrites an earlier one. Example:
			// PID|1||123^^^X||Family^Given gives code 123, name Family and first name Given.
			String[] f = segment.split("\\|", -1);
			if ("PID".equals(f[0]) && f.length > 5) {
				code = f[3].split("\\^")[0].trim();
				String[] n = f[5].split("\\^");
				name = n[0].trim();
				firstName = n.length > 1 ? n[1].trim() : null;
			} else if ("PV1".equals(f[0]) && f.length > 3) {
				department = f[3].split("\\^")[0].trim();
			}
		}
		// An empty PID-3 is skipped the same way as a missing PID segment.
		if (code == null || code.isEmpty()) {
			return;
		}
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// Matches the legacy code across all clients, with no plant or customer filter. min picks
		// the lowest ID when there are duplicates, and any result not above 0 counts as no match.
		long clientID = DbUtils.queryLong(-1, "select min(CLIENT_ID) from CLIENT where LEGACYCODE = ?", code);
		if (clientID > 0) {
			DbUtils.update("update CLIENT set NAME = ?, FIRSTNAME = ?, SEARCHNAME = ?, TIMESTAMP = ? where CLIENT_ID = ?", name, firstName,
					name == null ? null : name.toUpperCase(), now, clientID);
			return;
		}
		long customerID = DbUtils.queryLong(-1, "select min(D.CUSTOMER_ID) from DEPARTMENT D join CUSTOMER C on C.CUSTOMER_ID = D.CUSTOMER_ID "
				+ "join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = C.DEFAULTBUSINESSUNIT_ID where D.CODE = ? and BU.PLANT_ID = ?", department, plant.getID());
		if (customerID <= 0) {
			return;
		}
		long id = DbUtils.queryLong(0, "select SEQ_CLIENT.nextval from DUAL");
		// One past the customer's highest client number, so a customer whose highest number is 41
		// gets 42.
		long number = DbUtils.queryLong(0, "select max(CLIENTNUMBER) from CLIENT where CUSTOMER_ID = ?", customerID) + 1;
		DbUtils.update("insert into CLIENT (CLIENT_ID, CLIENTTYPE, CUSTOMER_ID, CLIENTNUMBER, NAME, FIRSTNAME, SEARCHNAME, LEGACYCODE, DATEACTIVE, TIMESTAMP) "
				+ "values (?, 1, ?, ?, ?, ?, ?, ?, current_date, ?)", id, customerID, number, name, firstName, name == null ? null : name.toUpperCase(), code, now);
	}
}
