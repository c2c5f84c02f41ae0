/*
 * Appends one row per call to WeighingLines.csv in the given folder. The row is built from the
 * current columns of one weighing ticket line, preceded by the caller's marker and the line ID.
 * The file is only ever appended to, so it grows as a journal in call order.
 */
package obvatia.bl.delivery;

import obvatia.bl.GenericService;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.springframework.stereotype.Service;

/** The CSV journal of weighing ticket line changes (WeighingLines.csv in the export folder): one row per added (+), changed (*) or removed (-) line. */
@Service
public class ExportWeighingLinesToCSV extends GenericService {

	/** Appends the line's row with the marker: ticket, sequence, department, distribution point, weighing category, container, gross and tare weight. */
	public void addLine(String exportPath, String marker, long weighingTicketLineID) throws ServerArchipelException {
		// The columns are read at call time, so a removed line that is journalled after its
		// deletion finds no row.
		List<Object[]> rows = DbUtils.queryRows("select WEIGHINGTICKET_ID, SEQUENCENUMBER, DEPARTMENT_ID, DISTRIBUTIONPOINT_ID, WEIGHINGCATEGORY_ID, CONTAINER_ID, GROSSWEIGHT,"
				+ " TAREWEIGHT from WEIGHINGTICKETLINE where WEIGHINGTICKETLINE_ID = ?", weighingTicketLineID);
		StringBuilder line = new StringBuilder(marker).append(';').append(weighingTicketLineID);
		// With no row, eight nulls stand in and give eight empty fields, so every row keeps ten
		// fields. For example, marker - and ID 42 give "-;42;;;;;;;;".
		for (Object value : rows.isEmpty() ? new Object[8] : rows.get(0)) {
			line.append(';').append(value == null ? "" : value);
		}
		// The CRLF line end is written explicitly, so the file has the same line ends on every
		// platform.
		line.append("\r\n");
		Path file = Paths.get(exportPath, "WeighingLines.csv");
		try {
			// CREATE with APPEND starts the file on the first call and adds to it afterwards. The
			// folder itself is not created here, so a missing folder surfaces as the IOException
			// below.
			Files.writeString(file, line.toString(), StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException e) {
			throw new ServerArchipelException("The weighing line could not be exported to " + file + ": " + e.getMessage(), e);
		}
	}
}
