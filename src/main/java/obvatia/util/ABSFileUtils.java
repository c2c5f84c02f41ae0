/*
 * Static file helpers for print jobs, logs and exports: creating files with their folders,
 * deleting and moving them, building time-stamped names, rewriting one key of a properties file
 * and zipping files. Every method works only on its own arguments, except logInformationInFile,
 * which writes into a log folder under the working folder. Print job names get a temporary
 * extension, so a reader can tell an unfinished file from a finished one.
 */
package obvatia.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import obvatia.exceptions.ServerArchipelException;

/** File helpers of the server's exports, print jobs and logs. */
public class ABSFileUtils {

	private ABSFileUtils() {
	}

	/** Creates the file, and its folder, when it does not exist yet; an existing file is left as it is. */
	public static void createFile(File file) throws IOException {
		// getAbsoluteFile gives a bare name such as "a.txt" a parent, the working folder, so the
		// folder check also runs for relative paths.
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.isDirectory() && !parent.mkdirs())
			throw new IOException("Cannot create folder " + parent);
		// createNewFile returns false when the file appeared in the meantime; the second exists
		// check keeps that case from being an error.
		if (!file.exists() && !file.createNewFile() && !file.exists())
			throw new IOException("Cannot create file " + file);
	}

	public static void checkFolderExists(String folder) throws FileNotFoundException {
		if (folder == null || !new File(folder).isDirectory())
			throw new FileNotFoundException(folder);
	}

	public static boolean deleteFile(File file) {
		// False for null, for a missing file and for a failed delete; a folder is only deleted
		// when it is empty.
		return file != null && file.delete();
	}

	public static void deleteFileIfExists(File file) {
		try {
			// A missing file is no error. Other failures, such as a folder that is not empty,
			// leave as UncheckedIOException, so callers need no throws clause.
			if (file != null) Files.deleteIfExists(file.toPath());
		} catch (IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
	}

	/** Moves the file to the destination, replacing what is there. */
	public static void renameFile(File source, File destination) throws IOException {
		Files.move(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * The temporary name of a print job file: NAME_yyyyMMddHHmmssSSS_WORKSTATION.~~~. The writer
	 * renames it to ".TXT" once the file is complete (see PrintJob, which parses these names).
	 */
	public static String getReportFileNameTemp(String name, String workstationCode) {
		// A new SimpleDateFormat is made on each call, because that class is not thread safe. The
		// name is NAME, an underscore, a 17-digit stamp, an underscore, the workstation, then
		// .~~~; two calls in the same millisecond with the same arguments give the same name.
		return name + "_" + new SimpleDateFormat(PRINT_JOB_TIMESTAMP_FORMAT).format(new Date()) + "_" + workstationCode + PRINT_JOB_TEMP_EXTENSION;
	}

	/** Extension of a print job file while it is written; it is renamed to ".TXT" when complete. */
	public static final String PRINT_JOB_TEMP_EXTENSION = ".~~~";

	/** The time stamp in print job file names (17 digits, no separator). */
	public static final String PRINT_JOB_TIMESTAMP_FORMAT = "yyyyMMddHHmmssSSS";

	/** A time stamp, down to the millisecond, that keeps the log files of one process apart. */
	public static String getUniqueMaskForLogFile() {
		return new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(new Date());
	}

	/** Sets key=value in the properties file: the line of the key is replaced, or the line is appended. */
	public static void updateOrInsertProperty(String filePath, String key, String value) throws IOException {
		File file = new File(filePath);
		// ISO-8859-1 is the encoding that Properties.load(InputStream) reads. A missing file
		// starts with no lines, and Files.write then creates it; its folder must already exist.
		List<String> lines = file.exists() ? new ArrayList<>(Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1)) : new ArrayList<>();
		// Backslashes are doubled because Properties reads a backslash as an escape: a value
		// C:\data is written as C:\\data and read back as C:\data. A null value gives key= with an
		// empty value.
		String line = key + "=" + (value == null ? "" : value.replace("\\", "\\\\"));
		boolean found = false;
		for (int i = 0; i < lines.size(); i++) {
			String l = lines.get(i).trim();
			// A line matches when, after trimming, it starts with the key and the rest, past any
			// blanks, starts with = or :. For key db.url, "  db.url = x" matches but "db.url2=x"
			// does not. Every matching line is replaced, so duplicate keys all get the new value.
			if (l.startsWith(key) && l.substring(key.length()).trim().matches("^[=:].*")) {
				lines.set(i, line);
				found = true;
			}
		}
		// The new line is appended at the end; comments and all other lines are written back
		// unchanged.
		if (!found) lines.add(line);
		Files.write(file.toPath(), lines, StandardCharsets.ISO_8859_1);
	}

	/** Zips the files (paths) into one archive; missing files are skipped. */
	public static void zipFiles(Collection<String> files, String zipFileName) throws IOException {
		// FileOutputStream replaces an archive that already exists.
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFileName))) {
			byte[] buf = new byte[8192];
			for (String path : files) {
				File f = new File(path);
				if (!f.isFile()) continue;
				// Entries hold only the file name, so two paths that end in the same name make
				// putNextEntry throw ZipException for a duplicate entry.
				zos.putNextEntry(new ZipEntry(f.getName()));
				try (InputStream in = new FileInputStream(f)) {
					int len;
					while ((len = in.read(buf)) > 0) zos.write(buf, 0, len);
				}
				zos.closeEntry();
			}
		}
	}

	/** Writes the text to a new file prefix + time stamp + .txt in the log folder; returns the file. */
	public static File logInformationInFile(String text, String prefix) throws ServerArchipelException {
		// This is user.dir/log, not the Config/log folder of ABSFolders. If mkdirs cannot make the
		// folder, the failure shows up as the IOException of the write below.
		File folder = new File(logFolder());
		folder.mkdirs();
		// The name is the prefix, then yyyyMMdd_HHmmssSSS, then .txt.
		File file = new File(folder, prefix + getUniqueMaskForLogFile() + ".txt");
		try (OutputStream os = new FileOutputStream(file)) {
			os.write(text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new ServerArchipelException("Cannot write " + file, e);
		}
		return file;
	}

	private static String logFolder() {
		return new File(System.getProperty("user.dir"), "log").getPath();
	}
}
