/*
 * Every constructor ends in the File-and-append one, which hands Charset.defaultCharset() to
 * FileWriter, so text is encoded in the JVM's default charset.
 */
package obvatia.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;

/** A FileWriter of the server's log and export files, in the server's file encoding (file.encoding). */
public class FileEncodingWriter extends FileWriter {

	public FileEncodingWriter(File file) throws IOException {
		// Without append, an existing file is truncated.
		this(file, false);
	}

	public FileEncodingWriter(File file, boolean append) throws IOException {
		super(file, Charset.defaultCharset(), append);
	}

	public FileEncodingWriter(String fileName) throws IOException {
		this(new File(fileName), false);
	}

	public FileEncodingWriter(String fileName, boolean append) throws IOException {
		this(new File(fileName), append);
	}
}
