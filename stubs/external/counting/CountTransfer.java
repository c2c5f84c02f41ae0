// Stand-in for the transfer of counts from the counting devices (hand-held terminals, the EasyMobiDik app): outside devices that are not
// available here. The devices' upload is replaced by plain text files dropped in a folder; each line is one record of fields separated by ';'.
package external.counting;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class CountTransfer {

	/** Reads the records of all files in the folder (none when it does not exist) and removes the files that were read. */
	public static List<String[]> takeRecords(String folder) throws IOException {
		List<String[]> records = new ArrayList<>();
		Path dir = Paths.get(folder);
		if (!Files.isDirectory(dir)) {
			return records;
		}
		try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, Files::isRegularFile)) {
			for (Path file : files) {
				for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
					if (!line.isBlank()) {
						records.add(line.trim().split("\\s*;\\s*"));
					}
				}
				Files.delete(file);
			}
		}
		return records;
	}
}
