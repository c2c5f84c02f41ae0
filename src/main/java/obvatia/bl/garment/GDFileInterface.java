/*
 * Base class for the file-exchange garment dispenser processes. A subclass fixes its interface
 * number and name in the constructor, and both running and validating use the same directory
 * lookup. validateSettings refuses to run when the directory cannot be resolved and writes the
 * reason to the process log.
 */
package obvatia.bl.garment;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.scan.IScheduledProcessProcessor;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;

import java.io.File;

/**
 * A garment dispenser interface that exchanges files with the dispensers of one make (interface
 * number as in GARMENTDISPENSER.INTERFACEI) in the directory of setting GDEXCHANGEDIR.
 */
public abstract class GDFileInterface implements IScheduledProcessProcessor {

	/**
	 * Importers store this as GDTRANSACTIONTYPE, and uploaders match it against
	 * GARMENTDISPENSER.INTERFACEI.
	 */
	private final int interfaceType;
	/**
	 * Also the prefix of every exchanged file name, for example LCT_IN_*.txt or LCT_OUT_*.txt.
	 */
	private final String name;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	protected GDFileInterface(int interfaceType, String name) {
		this.interfaceType = interfaceType;
		this.name = name;
	}

	protected int getInterfaceType() {
		return interfaceType;
	}

	protected String getName() {
		return name;
	}

	/** The exchange directory of the process's plant, or null when it is not set or does not exist. */
	protected File getDirectory(PlantProcess plantProcess) throws ServerArchipelException {
		// A process without a plant falls back to the global setting.
		String dir = plantProcess.getPlant() == null ? systemSettingsAndModulesMgr.getStringSettingValue("GDEXCHANGEDIR")
				: systemSettingsAndModulesMgr.getStringSettingValue(plantProcess.getPlant(), "GDEXCHANGEDIR");
		File file = dir == null || dir.isBlank() ? null : new File(dir);
		return file != null && file.isDirectory() ? file : null;
	}

	@Override
	public boolean validateSettings(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException {
		if (getDirectory(plantProcess) == null) {
			logFile.addMessageLine("Garment dispenser interface " + name + ": directory of setting GDEXCHANGEDIR missing");
			return false;
		}
		return true;
	}
}
