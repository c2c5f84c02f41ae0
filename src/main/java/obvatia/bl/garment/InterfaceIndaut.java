/*
 * Exports the wearers of a plant to a time-stamped text file and imports the matching files from
 * an import folder, where the import logs the line count of each file and moves it to a processed
 * subfolder. Both folders come from plant-specific system settings. Because the scope is
 * prototype, each injection gets its own instance with its own plantProcess and log. initialize
 * must run first, and each export or import ends the log in its finally block.
 */
package obvatia.bl.garment;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Language;
import obvatia.dal.garment.PDWearer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSFileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * File interface with the Indaut garment dispenser system: the export writes the plant's wearers
 * (one ';' separated line each, see getLineFromWearer) to the folder of setting EXPDIRINDAUT; the
 * import reads the INDAUT files of the folder of setting IMPDIRINDAUT and moves them to its
 * "processed" subfolder.
 */
@Service
@Scope("prototype")
public class InterfaceIndaut {

	private static final String SEP = ";";

	@Autowired
	private PDWearer pdWearer;

	@Autowired
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	private PlantProcess plantProcess;

	private ScheduledProcessLogFile log;

	/**
	 * Must be called before exportIndaut or importIndaut, because both use plantProcess and log,
	 * which stay null until then.
	 */
	public void initialize(PlantProcess plantProcess) throws ServerArchipelException {
		this.plantProcess = plantProcess;
		this.log = new ScheduledProcessLogFile(plantProcess, "");
	}

	public void exportIndaut(Language language) throws ServerArchipelException {
		try {
			String dir = getFolder("EXPDIRINDAUT");
			// The name is INDAUT_, the plant code, an underscore, the time to the second as
			// yyyyMMddHHmmss and .txt, so for plant P01 the name ends in the fourteen time digits
			// and .txt.
			String name = "INDAUT_" + plantProcess.getPlant().getCode() + "_"
					+ new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".txt";
			// UTF-8 is set explicitly. try-with-resources flushes and closes the writer, even on
			// failure, before the finally block ends the log.
			try (OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(new File(dir, name)),
					StandardCharsets.UTF_8)) {
				// pdWearer writes the lines to the writer and returns the count that is logged.
				long count = pdWearer.getWearersForExportToIndaut(plantProcess.getPlant().getID(), osw);
				log.addMessageLine(name + ": " + count + " wearers exported");
			}
		} catch (ServerArchipelException e) {
			// A ServerArchipelException passes through unchanged, and any other exception, such as
			// an IOException from opening the file, is wrapped in one.
			throw e;
		} catch (Exception e) {
			throw new ServerArchipelException(e);
		} finally {
			log.end();
		}
	}

	public void importIndaut() throws ServerArchipelException {
		try {
			String dir = getFolder("IMPDIRINDAUT");
			File processed = new File(dir, "processed");
			// Only plain files are listed, and the name test is not case-sensitive through
			// toUpperCase, so indaut_1.txt also matches. listFiles gives null when dir cannot be
			// listed, which the next check treats as no files.
			File[] files = new File(dir).listFiles(f -> f.isFile() && f.getName().toUpperCase().startsWith("INDAUT"));
			if (files == null || files.length == 0) {
				log.addMessageLine("No files to import in " + dir);
				return;
			}
			// The processed folder is created only when there are files to move, and an existing
			// folder is reused.
			if (!processed.isDirectory() && !processed.mkdirs()) {
				throw new ServerArchipelException("Cannot create folder " + processed.getPath());
			}
			for (File f : files) {
				// Each file is read whole as UTF-8 before it is moved. When reading fails, the
				// loop stops, so this file and the later ones stay in place while the earlier ones
				// are already moved.
				List<String> lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
				log.addMessageLine(f.getName() + ": " + lines.size() + " lines read");
				// The file keeps its name inside processed.
				ABSFileUtils.renameFile(f, new File(processed, f.getName()));
			}
		} catch (ServerArchipelException e) {
			throw e;
		} catch (Exception e) {
			throw new ServerArchipelException(e);
		} finally {
			log.end();
		}
	}

	/**
	 * A null or blank setting fails with a message that names the setting, before
	 * checkFolderExists runs its own checks on the path.
	 */
	private String getFolder(String setting) throws Exception {
		String dir = systemSettingsAndModulesMgr.getStringSettingValue(plantProcess.getPlant(), setting);
		if (dir == null || dir.trim().isEmpty()) {
			throw new ServerArchipelException("System setting " + setting + " is empty");
		}
		ABSFileUtils.checkFolderExists(dir);
		return dir;
	}

	/** One export line: customer, wearer, names, gender, department, employee number, locker, function,
	 * dispenser, dates and flag of the wearer and its (last) employment. */
	public static String getLineFromWearer(Wearer wr) {
		// A new formatter is made for each call, because SimpleDateFormat keeps state and must not
		// be shared between threads.
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
		// Only the first entry of getWearerEmployments is used. With a null or empty list, an
		// empty WearerEmployment gives blank employment fields instead of a NullPointerException.
		WearerEmployment we = wr.getWearerEmployments() != null && !wr.getWearerEmployments().isEmpty()
				? wr.getWearerEmployments().get(0) : new WearerEmployment();
		StringBuilder sb = new StringBuilder();
		// Each missing value becomes an empty string, so every line has 14 fields and 13
		// separators, and a wearer with no customer starts with ';'.
		sb.append(wr.getCustomer() != null ? wr.getCustomer().getNumber() : "").append(SEP);
		sb.append(wr.getWearerNumber()).append(SEP);
		sb.append(nvl(wr.getSearchName())).append(SEP);
		sb.append(nvl(wr.getFullName())).append(SEP);
		sb.append(wr.getGender() != null ? nvl(wr.getGender().getCode()) : "").append(SEP);
		sb.append(we.getDistributionPoint() != null && we.getDistributionPoint().getDepartment() != null
				? we.getDistributionPoint().getDepartment().getNumber() : "").append(SEP);
		sb.append(nvl(wr.getCustomerEmployeeNumber())).append(SEP);
		sb.append(we.getLocker() != null ? nvl(we.getLocker().getBank()) : "").append(SEP);
		sb.append(we.getLocker() != null ? nvl(we.getLocker().getLocker()) : "").append(SEP);
		sb.append(we.getWearerFunction() != null ? nvl(we.getWearerFunction().getCode()) : "").append(SEP);
		sb.append(we.getGarmentDispenser() != null ? nvl(we.getGarmentDispenser().getCode()) : "").append(SEP);
		// Dates are written as yyyyMMdd, eight digits with no separators.
		sb.append(wr.getDateActive() != null ? df.format(wr.getDateActive()) : "").append(SEP);
		sb.append(wr.getDateInactive() != null ? df.format(wr.getDateInactive()) : "").append(SEP);
		// The last field has no separator after it, and the line ends with no line break.
		sb.append(wr.getFlag() != null ? nvl(wr.getFlag().getCode()) : "");
		return sb.toString();
	}

	private static String nvl(String s) {
		return s == null ? "" : s;
	}
}
