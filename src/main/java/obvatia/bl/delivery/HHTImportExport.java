/*
 * Books stock counts taken on hand-held terminals. importCountsFromHHt takes the records from the
 * terminals' import folder and passes them to bookCounts. bookCounts finds or creates one stock
 * count order per customer, department, point and date, then writes each counted quantity onto
 * that order's line for the product. Orders are cached per key within one call, and a bad record
 * is logged and skipped without stopping the others.
 */
package obvatia.bl.delivery;

import external.counting.CountTransfer;
import obvatia.bl.GenericService;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.dal.DbUtils;
import obvatia.dal.delivery.PDInternetOrder;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;

import java.io.File;
import java.sql.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * Import of the counts of the hand-held terminals (plant process 14). The terminals' upload is taken from the folder Import/HHT of the install
 * folder (stand-in external.counting.CountTransfer); a record is: customer number;department number;distribution point number;count date
 * (yyyy-MM-dd);product code;counted quantity. Each distribution point and date gets its stock count order (INTERNETORDER, with the lines of its
 * product list) and the counted quantity is stored on the product's line.
 */
@Service
public class HHTImportExport extends GenericService {

	/**
	 * Creates the count orders; a negative ID back from it is read as an unknown distribution
	 * point.
	 */
	private PDInternetOrder pdInternetOrder;

	public void importCountsFromHHt(PlantProcess plantprocess) throws Exception {
		// The folder path is the install folder plus Import and HHT, and "HHT" is the source tag
		// that appears in the skip log lines.
		bookCounts(CountTransfer.takeRecords(ABSFolders.getInstance().getInstallDir() + File.separator + "Import" + File.separator + "HHT"), "HHT");
	}

	/** Books the count records (format above); returns the number of counts stored. Records that name no known point or product are logged and skipped. */
	public int bookCounts(List<String[]> records, String source) throws ServerArchipelException {
		// Keys are compared as the raw text of the fields, so "01" and "1" for the same number
		// make two keys and two order calls.
		Map<String, Long> orders = new HashMap<>();
		int booked = 0;
		for (String[] r : records) {
			try {
				if (r.length < 6) {
					throw new IllegalArgumentException("6 fields expected");
				}
				String key = r[0] + ";" + r[1] + ";" + r[2] + ";" + r[3];
				Long orderID = orders.get(key);
				if (orderID == null) {
					// Long.parseLong and Date.valueOf both throw subclasses of
					// IllegalArgumentException on bad text, so a malformed number or date is
					// caught below and the record is skipped.
					orderID = pdInternetOrder.generateInternetOrder(Long.parseLong(r[0]), Long.parseLong(r[1]), Long.parseLong(r[2]), Date.valueOf(r[3]));
					// A negative result is cached as well, so later records for the same key fail
					// again without another order call.
					orders.put(key, orderID);
				}
				if (orderID < 0) {
					throw new IllegalArgumentException("no such distribution point");
				}
				// The quantity is parsed before the update runs, so a non-numeric quantity skips
				// the record with nothing written. If several products share the code, every
				// matching line is set, and the record still counts once.
				int updated = DbUtils.update("update INTERNETORDERLINE set QUANTITY = ? where INTERNETORDER_ID = ? and PRODUCT_ID in (select PRODUCT_ID from PRODUCT"
						+ " where CODE = ?)", Integer.parseInt(r[5]), orderID, r[4]);
				// No row updated means the order has no line for a product with that code.
				if (updated == 0) {
					throw new IllegalArgumentException("product not on the distribution point's list");
				}
				booked++;
			} catch (IllegalArgumentException e) {
				// Only IllegalArgumentException is caught here. A ServerArchipelException leaves
				// the loop, and the remaining records are not booked.
				logger.warn("{} count record {} skipped: {}", source, String.join(";", r), e.getMessage());
			}
		}
		// Counts only the records whose quantity was stored, so records that were skipped are not
		// included.
		return booked;
	}
}
