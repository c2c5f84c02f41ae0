/*
 * Scans the exchange directory for the interface's inbound files, reads each file whole, renames
 * it so later runs skip it, and then inserts one GDTRANSACTION row per usable line, already marked
 * as sent.
 */
package obvatia.bl.garment;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.List;

/**
 * Reads the transactions of the dispensers of the interface: each file NAME_IN_*.txt holds a line
 * per garment taken or returned (dispenser; primary ID; credit), which becomes a GDTRANSACTION
 * row; a file read is renamed to .done.
 */
public abstract class GDImporterFileInterface extends GDFileInterface implements GDImporter {

	protected GDImporterFileInterface(int interfaceType, String name) {
		super(interfaceType, name);
	}

	@Override
	public void execute(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException {
		// Only names with the NAME_IN_ prefix and a .txt ending match, so .done files are never
		// picked up again. listFiles gives null on an I/O error.
		File[] files = getDirectory(plantProcess).listFiles((dir, fileName) -> fileName.startsWith(getName() + "_IN_") && fileName.endsWith(".txt"));
		if (files == null) {
			return;
		}
		for (File file : files) {
			int count = 0;
			List<String> lines;
			try {
				lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
			} catch (IOException e) {
				throw new ServerArchipelException("Garment dispenser file " + file + " cannot be read", e);
			}
			// Renaming comes after reading but before inserting. If it fails, the file keeps its
			// name and is tried again on the next run.
			if (!file.renameTo(new File(file.getPath() + ".done"))) {
				logFile.addMessageLine(getName() + ": " + file.getName() + " cannot be renamed");
				continue;
			}
			for (String line : lines) {
				String[] f = line.split(";", -1);
				// A line needs a dispenser field and a non-blank primary ID, so "D1;" or an empty
				// line is dropped.
				if (f.length < 2 || f[1].isBlank()) {
					continue;
				}
				// Credit is the third field when it is an optional minus followed by digits,
				// otherwise 0: "D1;4711;-2" gives -2 and "D1;4711;x" gives 0.
				DbUtils.update("insert into GDTRANSACTION (GDTRANSACTION_ID, GARMENTDISPENSERCODE, PRIMARYID, CREDIT, GDTRANSACTIONTYPE, CREATIONDATE, SENT) "
						+ "values (?, ?, ?, ?, ?, ?, 'Y')", DbUtils.queryLong(-1, "select SEQ_GDTRANSACTION.nextval from DUAL"), f[0].trim(), f[1].trim(),
						f.length > 2 && f[2].trim().matches("-?\\d+") ? Integer.parseInt(f[2].trim()) : 0, getInterfaceType(),
						new Timestamp(System.currentTimeMillis()));
				count++;
			}
			logFile.addMessageLine(getName() + ": " + count + " transactions read from " + file.getName());
		}
	}
}
