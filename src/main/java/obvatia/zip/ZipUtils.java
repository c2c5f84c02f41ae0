/*
 * Writes files and folders into a zip archive, and extracts every entry of an archive into a
 * folder. Both methods treat a null, empty or blank password as "no password". With a password,
 * writing uses standard zip encryption and reading opens the archive with it. Any `IOException`
 * from the zip library is rethrown as `AbsZipException`.
 */
package obvatia.zip;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;

public class ZipUtils {
	
	/**
	 * The class has only static methods and is never instantiated.
	 */
	private ZipUtils() {
	}
	
	/**
	 * Zips an array of files, encrypting them with standard zip encryption
	 * when a password is given
	 * 
	 * @param filesList
	 *            The files to include in the zip file
	 * @param outputZipFile
	 *            The output file - should ideally be a .zip file
	 * @param zipPassword
	 *            The password to protect the zip file with
	 * @throws AbsZipException
	 *             If the zip file cannot be written
	 */
	public static void encryptAndArchiveFiles(File[] filesList, File outputZipFile, String zipPassword) throws AbsZipException {

		// A whitespace-only password such as "  " counts as absent, so the archive is written
		// unencrypted.
		boolean hasPassword = zipPassword != null && !zipPassword.trim().isEmpty();		
		try (ZipFile zipFile = hasPassword ? new ZipFile(outputZipFile, zipPassword.toCharArray()) : new ZipFile(outputZipFile)) {
			ZipParameters parameters = getZipParameters(hasPassword);

			// A null array adds no entries.
			if (filesList != null) {
				for (File file : filesList) {
					// Folders go through `addFolder`, so their contents are added rather than a
					// single entry.
					if (file.isDirectory()) {
						zipFile.addFolder(file, parameters);
					} else {
						zipFile.addFile(file, parameters);
					}
				}
			}

		} catch (IOException e) {
			throw new AbsZipException(e.getMessage(), e);
		}
	}

	/**
	 * Set up zip parameters, currently using standard zip encryption
	 * 
	 * @return The zip properties
	 */
	private static ZipParameters getZipParameters(boolean withPassword) {
		ZipParameters parameters = new ZipParameters();
		parameters.setCompressionMethod(CompressionMethod.DEFLATE);
		parameters.setCompressionLevel(CompressionLevel.NORMAL);

		// The encryption flag follows the password decision, so an archive never gets encrypted
		// entries without a password.
		if (withPassword) {
			parameters.setEncryptFiles(true);
			parameters.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
		} else {
			parameters.setEncryptFiles(false);
		}

		return parameters;
	}

	/**
	 * Decrypt a zip file and extract files to a given destination path
	 * 
	 * @param inputZipFile
	 *            The zip/jar file to decrypt
	 * @param zipPassword
	 *            The file password
	 * @param parentDestinationPath
	 *            The destination path to extract content to
	 * @return A List containing the unzipped files
	 * @throws AbsZipException
	 *             If the zip file cannot be read or is encrypted without a
	 *             password given
	 */
	public static List<File> decryptZipFile(File inputZipFile, String zipPassword, File parentDestinationPath) throws AbsZipException {

		List<File> filesList = new ArrayList<>();
		boolean hasPassword = zipPassword != null && !zipPassword.trim().isEmpty();

		try(ZipFile zipFile = hasPassword ? new ZipFile(inputZipFile, zipPassword.toCharArray()) : new ZipFile(inputZipFile)) {
			// This check runs before any extraction, so an encrypted archive opened without a
			// password fails before anything is written to disk.
			if (zipFile.isEncrypted() && !hasPassword) {
				throw new AbsZipException("Zip file is encrypted but no password was provided", null);
			}

			List<FileHeader> fileHeaders = zipFile.getFileHeaders();

			for (FileHeader fileHeader : fileHeaders) {
				zipFile.extractFile(fileHeader, parentDestinationPath.getPath());
				// Directory entries are still extracted, but only file entries are returned.
				if (!fileHeader.isDirectory()) {
					// The destination path and the entry name are joined, so `/tmp/out` plus
					// `docs/a.txt` gives `/tmp/out/docs/a.txt`.
					String fileName = parentDestinationPath.getPath() + File.separator + fileHeader.getFileName();
					filesList.add(new File(fileName));
				}
			}

			// Files are listed in the archive's header order.
			return filesList;
		} catch (IOException e) {
			throw new AbsZipException(e.getMessage(), e);
		}
	}

}
