/*
 * Sums what each customer received per product over a date range, builds the whole CSV in memory
 * from one grouped query, and writes it in one call. Files.writeString with default options
 * creates the file or truncates an existing one of the same name. The progress callback gets the
 * row count and the path only after a successful write.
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
import java.sql.Date;

import org.springframework.stereotype.Service;

/**
 * The delivery export for the Passe-Partout accounting: per customer and product the quantity and amount (price times quantity) delivered on the
 * processed notes of the period, into PassePartout_<from>_<to>.csv in the folder of the setting PASSEPARTOUTEXPORTPATH (the working folder when empty).
 */
@Service
public class ExportDeliveryInfoToPassePartout extends GenericService {

	public void exportDeliveryInfoToPassePartout(CallbackObject callback, Date minDate, Date maxDate) throws ServerArchipelException {
		// progress stays null when no callback is given, and then nothing is reported.
		ProxyCallbackProgressListener progress = callback != null ? new ProxyCallbackProgressListener(callback) : null;
		// Fields are separated by semicolons, and the header and every row end in CRLF.
		StringBuilder csv = new StringBuilder("CUSTOMERNUMBER;PRODUCT;QUANTITY;AMOUNT\r\n");
		int n = 0;
		// Only notes whose status code is 30 count, and between includes both end dates. A null
		// delivered amount or price counts as 0, so a line with 10 delivered at a price of 2.5
		// adds 10 to QUANTITY and 25 to AMOUNT. Rows are sorted by customer number, then product
		// code.
		for (Object[] row : DbUtils.queryRows("select C.CUSTOMERNUMBER, P.CODE, sum(nvl(PNL.DELIVEREDAMOUNT, 0)), sum(nvl(PNL.DELIVEREDAMOUNT, 0) * nvl(PNL.PRICE, 0))"
				+ " from PACKINGNOTE PN, PACKINGNOTELINE PNL, CUSTOMER C, PRODUCT P, STATUS S where PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID and C.CUSTOMER_ID = PN.CUSTOMER_ID"
				+ " and P.PRODUCT_ID = PNL.PRODUCT_ID and S.STATUS_ID = PN.STATUS_ID and S.CODE = '30' and PN.DELIVERYDATE between ? and ?"
				+ " group by C.CUSTOMERNUMBER, P.CODE order by 1, 2", minDate, maxDate)) {
			csv.append(row[0]).append(';').append(row[1]).append(';').append(row[2]).append(';').append(row[3]).append("\r\n");
			n++;
		}
		String folder = obvatia.bl.Main.getBean(obvatia.server.SystemSettingsAndModulesMgr.class).getStringSettingValue("PASSEPARTOUTEXPORTPATH");
		// java.sql.Date prints as yyyy-mm-dd, so the name reads
		// PassePartout_yyyy-mm-dd_yyyy-mm-dd.csv.
		Path file = Paths.get(folder == null || folder.isEmpty() ? "." : folder, "PassePartout_" + minDate + "_" + maxDate + ".csv");
		try {
			Files.writeString(file, csv.toString(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			// The I/O failure is wrapped with its cause kept, and the progress listener is not
			// told.
			throw new ServerArchipelException("The delivery info could not be exported to " + file + ": " + e.getMessage(), e);
		}
		if (progress != null) {
			progress.setMessage(n + " -> " + file);
		}
	}
}
