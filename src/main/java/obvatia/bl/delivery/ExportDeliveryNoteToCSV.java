/*
 * Exports a chosen set of delivery notes to CSV, one row per note line. The service is
 * prototype-scoped, so each Spring lookup yields a fresh instance with its own note list.
 * initialize stores a copy of the note IDs and the callback; startExport then queries each note's
 * lines in turn, appends them to one in-memory CSV and writes it once.
 */
package obvatia.bl.delivery;

import obvatia.bl.GenericService;
import obvatia.callback.CallbackObject;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Exports delivery notes to CSV: per note line the note number, delivery date, customer number, distribution point, product code, size code and
 * the delivered quantities, into DeliveryNotes_<time>.csv in the folder of the setting DELIVERYNOTEEXPORTPATH (the working folder when empty).
 */
@Service
@Scope("prototype")
public class ExportDeliveryNoteToCSV extends GenericService {

	/**
	 * Empty until initialize is called, so startExport before that writes a file with the header
	 * only.
	 */
	private List<Long> notes = new ArrayList<>();
	private CallbackObject callback;

	public void initialize(List<Long> notes, CallbackObject callback) {
		// The list is copied, so later changes to the caller's list do not change the export; null
		// becomes an empty list.
		this.notes = notes == null ? new ArrayList<>() : new ArrayList<>(notes);
		this.callback = callback;
	}

	public void startExport() throws ServerArchipelException {
		ProxyCallbackProgressListener progress = callback != null ? new ProxyCallbackProgressListener(callback) : null;
		StringBuilder csv = new StringBuilder("NOTENUMBER;DELIVERYDATE;CUSTOMERNUMBER;DISTRIBUTIONPOINT;PRODUCT;SIZE;DELIVERED;DELIVEREDCOG\r\n");
		// Notes are exported in list order, and an ID that appears twice has its lines written
		// twice.
		for (Long id : notes) {
			// The inner join on lines drops notes that have no lines. The left joins keep a line
			// whose customer, distribution point, product or size is missing, leaving that field
			// empty. Lines are ordered by packing sequence, then product code.
			for (Object[] row : DbUtils.queryRows("select PN.NOTENUMBER, PN.DELIVERYDATE, C.CUSTOMERNUMBER, DP.DISTRIBUTIONPOINTNUMBER, P.CODE, SD.CODE, nvl(PNL.DELIVEREDAMOUNT, 0),"
					+ " nvl(PNL.DELIVEREDCOGQTY, 0) from PACKINGNOTE PN join PACKINGNOTELINE PNL on PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID left join CUSTOMER C on C.CUSTOMER_ID"
					+ " = PN.CUSTOMER_ID left join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID left join PRODUCT P on P.PRODUCT_ID = PNL.PRODUCT_ID"
					+ " left join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID where PN.PACKINGNOTE_ID = ? order by PNL.PACKINGSEQUENCE, P.CODE", id)) {
				for (int i = 0; i < row.length; i++) {
					// Null columns become empty strings, and no separator comes before the first
					// field; for example, values A, null, B give A;;B.
					csv.append(i == 0 ? "" : ";").append(row[i] == null ? "" : row[i]);
				}
				csv.append("\r\n");
			}
		}
		String folder = obvatia.bl.Main.getBean(obvatia.server.SystemSettingsAndModulesMgr.class).getStringSettingValue("DELIVERYNOTEEXPORTPATH");
		// The name carries the current epoch milliseconds, as in DeliveryNotes_<millis>.csv.
		Path file = Paths.get(folder == null || folder.isEmpty() ? "." : folder, "DeliveryNotes_" + System.currentTimeMillis() + ".csv");
		try {
			Files.writeString(file, csv.toString(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new ServerArchipelException("The delivery notes could not be exported to " + file + ": " + e.getMessage(), e);
		}
		if (progress != null) {
			// Reports the number of note IDs requested, not the number of lines written.
			progress.setMessage(notes.size() + " -> " + file);
		}
	}
}
