/*
 * Writes a fixed-width text file of the product sizes defined in the stock rooms, but only when
 * the caller says the module is present. The folder comes from a system setting, and the rows come
 * from one SQL query through DbUtils. The method returns the number of lines written.
 */
package obvatia.bl.garment;

import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.springframework.stereotype.Service;

/**
 * The interface to the LeanLift (Kardex shuttle) storage lifts: the product sizes kept in stock are
 * exported to a file in the directory of setting EXPDIRSTOCKHANDLING, code and description padded
 * to the fixed widths that the lift reads.
 */
@Service
public class LeanLiftProcedures {

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/** Exports the product sizes defined in the stock rooms (only with the Kardex shuttle module); the number exported. */
	public int exportProducts(boolean hasKardexShuttle) throws ServerArchipelException {
		// Returns 0 without reading the setting or touching the file system when the flag is
		// false.
		if (!hasKardexShuttle) {
			return 0;
		}
		// The setting is read without a plant. If it gives null, File treats the name as relative
		// to the working directory.
		File file = new File(systemSettingsAndModulesMgr.getStringSettingValue("EXPDIRSTOCKHANDLING"),
				"ARTICLES_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".txt");
		int count = 0;
		// This PrintWriter constructor creates the file, or empties an existing one, and writes
		// UTF-8.
		try (PrintWriter out = new PrintWriter(file, StandardCharsets.UTF_8)) {
			// distinct drops duplicates of the same product code, size code and description, which
			// can occur across stock rooms. The rows are ordered by product code and then size
			// code.
			for (Object[] row : DbUtils.queryRows("select distinct p.CODE, sd.CODE, p.SHORTDESCRIPTION from STOCKDEFINITIONPERITEM sdi, PRODUCT p, SIZEDEFINITION sd "
					+ "where p.PRODUCT_ID = sdi.PRODUCT_LINK_ID and sd.SIZEDEFINITION_ID = sdi.SIZEDEFINITION_LINK_ID order by 1, 2")) {
				// Each field is padded or cut to 6, 3 and 30 characters, then CRLF follows.
				// Product AB12, size M and description Shirt give "AB12  M  Shirt" followed by 25
				// spaces, and a null description gives 30 spaces.
				out.print(String.format("%-6.6s%-3.3s%-30.30s\r\n", row[0], row[1], row[2] == null ? "" : row[2]));
				// Counts the rows written, which is the value returned.
				count++;
			}
		} catch (IOException e) {
			// Only an IOException, such as failing to open the file, is wrapped, and the message
			// names the file path.
			throw new ServerArchipelException("Products cannot be written to " + file, e);
		}
		return count;
	}
}
