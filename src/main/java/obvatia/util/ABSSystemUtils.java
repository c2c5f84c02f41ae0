/*
 * Static helpers for stopping executors, packing files into a zip, formatting call arguments and
 * holding the dump folder. The dump folder is a plain static field, shared by the whole process
 * and null until setDefaultDumpFileDirectory is called.
 */
package obvatia.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** System helpers: executors, zip files, the folder for thread and heap dumps. */
public class ABSSystemUtils {

	private static String defaultDumpFileDirectory;

	private ABSSystemUtils() {
	}

	public static String getDefaultDumpFileDirectory() {
		return defaultDumpFileDirectory;
	}

	public static void setDefaultDumpFileDirectory(String directory) {
		defaultDumpFileDirectory = directory;
	}

	/** Stops the executor: waits the given milliseconds for running tasks, then interrupts them. */
	public static void shutdownAndAwaitTerminationExecutorService(ExecutorService executor, long timeoutMillis) {
		if (executor == null) return;
		// shutdown refuses new tasks but lets queued ones run; shutdownNow then interrupts
		// whatever is left after the timeout, and a timeout of zero or less does that at once.
		executor.shutdown();
		try {
			if (!executor.awaitTermination(timeoutMillis, TimeUnit.MILLISECONDS)) {
				executor.shutdownNow();
			}
		} catch (InterruptedException e) {
			executor.shutdownNow();
			// Restores the interrupt flag so the caller still sees the interrupt.
			Thread.currentThread().interrupt();
		}
	}

	/** Packs the files into the zip file; withPaths keeps their full paths as entry names, else only the names. */
	public static void packToZip(List<String> files, String zipFile, boolean withPaths) throws IOException {
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile))) {
			byte[] buf = new byte[8192];
			for (String path : files) {
				File f = new File(path);
				// Unlike ABSFileUtils.zipFiles, nothing is skipped here: a missing file throws
				// FileNotFoundException and leaves an archive holding only the entries written so
				// far.
				zos.putNextEntry(new ZipEntry(withPaths ? f.getPath() : f.getName()));
				try (InputStream in = new FileInputStream(f)) {
					int len;
					while ((len = in.read(buf)) > 0) zos.write(buf, 0, len);
				}
				zos.closeEntry();
			}
		}
	}

	/** The arguments of a remote call, for the log. */
	public static String getArgumentsAsString(Object[] arguments) {
		if (arguments == null) return "[]";
		// deepToString also prints nested arrays by their content.
		return Arrays.deepToString(arguments);
	}
}
