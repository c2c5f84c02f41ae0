/*
 * Builds Config-folder paths for a customer's licence file or a version's dialogs file, tells the
 * time-stamped name format from the plain one, and reads a file's bytes. Validation, decoding and
 * parsing always refuse, and the language and module lookups always answer with empty collections.
 */
package obvatia.util;

import obvatia.bl.Module;
import obvatia.bl.customer.Language;
import obvatia.license.LicInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The licence and dialogs files of the server. Licence files are named
 * License_<EnvironmentStage>_<EnvironmentName>_<CustomerCode>_<YYYYMMDDhhmm>.ini (the compressed
 * format) or License_<CustomerCode>.ini, and sit in the Config folder. Their content is not read
 * by this server: every licence is refused, so the licence check stays in force.
 */
public final class LicenseUtils {

	/**
	 * Three parts without underscores and a 12-digit stamp, matched against the whole name:
	 * "License_S_N_C_123456789012.ini" fits, but "License_C.ini" does not, nor does a name whose
	 * customer code holds an underscore.
	 */
	private static final String COMPRESSED_FORMAT = "License_[^_]+_[^_]+_[^_]+_\\d{12}\\.ini";

	private LicenseUtils() {
	}

	/** The licence (or dialogs) file of the customer and environment in the Config folder. */
	public static String getLicenseOrDialogsFileName(MessageQueueThread errorLog, String version, boolean license, ABSFolders folders,
			String companyShortName, String environmentStage) {
		// With stage "TEST" and company "X", the licence name is "License_TEST_X.ini", and with a
		// null stage it is "License_X.ini". The name never has a stamp, so
		// isCompressedLicenseFormat is false for it.
		String name = license ? "License_" + (environmentStage == null ? "" : environmentStage + "_") + companyShortName + ".ini"
				: "Dialogs_" + version + ".ini";
		return new File(folders.getConfigFolder(), name).getPath();
	}

	public static byte[] getBytesFromFile(String fileName) throws IOException {
		// The whole file is read into memory; a missing or unreadable file throws IOException.
		return Files.readAllBytes(new File(fileName).toPath());
	}

	/** 1 for the compressed (time-stamped) format, else 0. */
	public static int getLicenseFileNameFormat(String fileName) {
		return isCompressedLicenseFormat(fileName) ? 1 : 0;
	}

	public static boolean isCompressedLicenseFormat(String fileName) {
		// Only the last path element is matched, so folder names play no part; null gives false.
		return fileName != null && new File(fileName).getName().matches(COMPRESSED_FORMAT);
	}

	/** False: no licence file is valid for this server. */
	public static boolean validate(String fileName, boolean compressed) {
		return false;
	}

	/** Always refuses: the licence content cannot be read by this server. */
	public static String decodeLicense(String fileName, String compressedLicense, byte[] encoded, MessageQueueThread errorLog)
			throws ReadLicenseException {
		throw new ReadLicenseException("The licence " + (fileName == null ? "" : fileName + " ") + "cannot be read.");
	}

	public static LicInfo parseLicenseData(String fileName, String license, String dialogs, String databaseCode, boolean online)
			throws ReadLicenseException {
		// A fresh StringBuilder is passed, which the caller never sees.
		return parseLicenseData(fileName, license, dialogs, databaseCode, online, new StringBuilder());
	}

	/** Always refuses, as decodeLicense does. */
	public static LicInfo parseLicenseData(String fileName, String license, String dialogs, String databaseCode, boolean online,
			StringBuilder licenseToRemake) throws ReadLicenseException {
		throw new ReadLicenseException("The licence " + (fileName == null ? "" : fileName + " ") + "cannot be read.");
	}

	/** The languages of the licence: none, since no licence is read. */
	public static List<Language> retrieveLicenseLanguage(String dialogs) {
		// The empty collections returned here and below cannot be changed; adding to them throws
		// UnsupportedOperationException.
		return Collections.emptyList();
	}

	/** The modules of the licence: none, since no licence is read. */
	public static Map<String, Module> getModules() {
		return Collections.emptyMap();
	}

	public static List<Module> getModulesForDialog(String dialogCode, String version, MessageQueueThread errorLog, ABSFolders folders,
			String companyShortName, String environmentStage) {
		return Collections.emptyList();
	}
}
