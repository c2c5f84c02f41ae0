/*
 * Pulls the period's stock transactions with one joined query, writes each as a
 * semicolon-separated line to a newly named file, and marks each row exported right after its line
 * is written. The export directory comes from the plant's setting when the process has a plant,
 * otherwise from the global one. The service is a Spring prototype bean, and its only state is the
 * injected settings manager.
 */
package obvatia.bl.garment;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Exports the stock transactions of a period to a file in the directory of setting
 * EXPORTDIRSTOCKTRANS (one line each: date, product, size, grade, quantity, transaction type,
 * reason), so that an outside system can book them; each transaction is exported once, unless
 * reExport asks for the period again.
 */
@Service
@Scope("prototype")
public class ExportStockTransactionsInterface {

	/**
	 * Source of the EXPORTDIRSTOCKTRANS setting, per plant or global.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/** Exports the period's transactions (those of the stock room when given); the number exported. */
	public int exportStockTransactions(PlantProcess plantProcess, boolean reExport, Date fromDate, Date toDate, StockRoom stockRoom)
			throws ServerArchipelException {
		String dir = plantProcess != null && plantProcess.getPlant() != null
				? systemSettingsAndModulesMgr.getStringSettingValue(plantProcess.getPlant(), "EXPORTDIRSTOCKTRANS")
				: systemSettingsAndModulesMgr.getStringSettingValue("EXPORTDIRSTOCKTRANS");
		// The upper bound is exclusive and one day past toDate, so toDate counts as a whole day:
		// for a toDate of midnight on the 5th, everything up to but not including midnight on the
		// 6th is taken.
		Date to = new Date(toDate.getTime() + 24L * 3600 * 1000);
		// -1 stands for no stock room, and the query's (? = -1 or ...) test then lets every stock
		// room through, which is why the ID is bound twice.
		long stockRoomID = stockRoom == null ? -1 : stockRoom.getID();
		SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
		// Named after the run's start time to the second in yyyyMMddHHmmss form, with a .csv
		// extension, inside the export directory.
		File file = new File(dir, "STOCKTRANS_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".csv");
		int count = 0;
		try (PrintWriter out = new PrintWriter(file, StandardCharsets.UTF_8)) {
			// Rows come ordered by date, then ID. Binding 'Y' when reExport is set makes the
			// nvl(EXPORTED) test pass for every row, so transactions already exported are listed
			// again.
			for (Object[] row : DbUtils.queryRows("select st.STOCKTRANSACTION_ID, st.TRANSACTIONDATE, p.CODE, sd.CODE, qg.CODE, st.QUANTITY, st.TRANSACTIONTYPE_ID, "
					+ "st.REASONCODE_ID from STOCKTRANSACTION st, STOCKRESERVATIONPERGRADE srg, STOCKDEFINITIONPERITEM sdi, PRODUCT p, SIZEDEFINITION sd, QUALITYGRADE qg "
					+ "where srg.STOCKRESERVATIONPERGRADE_ID = st.STOCKRESERVATIONPERGRADE_ID and sdi.STOCKDEFINITIONPERITEM_ID = srg.STOCKDEFINITIONPERITEM_ID "
					+ "and p.PRODUCT_ID = sdi.PRODUCT_LINK_ID and sd.SIZEDEFINITION_ID = sdi.SIZEDEFINITION_LINK_ID and qg.QUALITYGRADE_ID = srg.QUALITYGRADE_ID "
					+ "and st.TRANSACTIONDATE >= ? and st.TRANSACTIONDATE < ? and (? = -1 or sdi.STOCKROOM_ID = ?) and (? = 'Y' or nvl(st.EXPORTED, 'N') = 'N') "
					+ "order by st.TRANSACTIONDATE, st.STOCKTRANSACTION_ID", fromDate, to, stockRoomID, stockRoomID, reExport ? "Y" : "N")) {
				// The three codes are written as stored, and quantity, transaction type and reason
				// go through DbUtils.asLong. row[0], the transaction ID, is left out of the line.
				out.println(fmt.format((Date) row[1]) + ";" + row[2] + ";" + row[3] + ";" + row[4] + ";" + DbUtils.asLong(row[5]) + ";" + DbUtils.asLong(row[6])
						+ ";" + DbUtils.asLong(row[7]));
				// PrintWriter does not throw on write failures, so the error flag is checked after
				// each line and before the row is marked exported; a failed write stops the loop
				// without flagging that row.
				if (out.checkError()) {
					throw new IOException("Write error");
				}
				// Marking happens per row inside the loop, so the next run without reExport skips
				// every row that got this far.
				DbUtils.update("update STOCKTRANSACTION set EXPORTED = 'Y' where STOCKTRANSACTION_ID = ?", row[0]);
				count++;
			}
		} catch (IOException e) {
			// Covers both opening the file (for example, a directory that does not exist) and the
			// write-error check; no count is returned in that case.
			throw new ServerArchipelException("Stock transactions cannot be written to " + file, e);
		}
		return count;
	}
}
