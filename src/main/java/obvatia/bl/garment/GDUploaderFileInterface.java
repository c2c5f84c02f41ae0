/*
 * Queries every unsent transaction of the interface's dispensers in ID order, writes each one as a
 * semicolon-separated line to a new timestamped file in the exchange directory, marks it sent
 * right after its line is written, and logs the count. A file is created on every run, even when
 * no transaction is pending.
 */
package obvatia.bl.garment;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Sends the garment dispenser transactions not sent yet to the dispensers of the interface
 * (GARMENTDISPENSER.INTERFACEI): one file (NAME_OUT_time.txt) with a line per transaction: dispenser, admin number,
 * primary and secondary ID, product, size, wearer, credit.
 */
public abstract class GDUploaderFileInterface extends GDFileInterface implements GDUploader {

	protected GDUploaderFileInterface(int interfaceType, String name) {
		super(interfaceType, name);
	}

	@Override
	public void execute(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException {
		File file = new File(getDirectory(plantProcess), getName() + "_OUT_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".txt");
		int count = 0;
		try (PrintWriter out = new PrintWriter(file, StandardCharsets.UTF_8)) {
			for (Object[] row : DbUtils.queryRows("select GDTRANSACTION_ID, GARMENTDISPENSERCODE, ADMINNR, PRIMARYID, SECONDARYID, PRODUCTCODE, SIZECODE, WEARERNAME, "
					+ "CREDIT from GDTRANSACTION where GARMENTDISPENSERCODE in (select CODE from GARMENTDISPENSER where INTERFACEI = ?) and nvl(SENT, 'N') = 'N'"
					+ " order by GDTRANSACTION_ID", getInterfaceType())) {
				StringBuilder line = new StringBuilder();
				// Starts at 1 so the ID in row[0] is not written. Null columns become empty
				// fields, which keeps eight fields on every line.
				for (int i = 1; i < row.length; i++) {
					line.append(i > 1 ? ";" : "").append(row[i] == null ? "" : row[i]);
				}
				out.println(line);
				// PrintWriter hides write errors, so the flag is checked before the row is marked
				// sent.
				if (out.checkError()) {
					throw new IOException("Error writing " + file);
				}
				DbUtils.update("update GDTRANSACTION set SENT = 'Y' where GDTRANSACTION_ID = ?", row[0]);
				count++;
			}
		} catch (IOException e) {
			// Also raised when the file cannot be created, and the count line is then not logged.
			throw new ServerArchipelException("Garment dispenser file " + file + " cannot be written", e);
		}
		logFile.addMessageLine(getName() + ": " + count + " transactions sent");
	}
}
