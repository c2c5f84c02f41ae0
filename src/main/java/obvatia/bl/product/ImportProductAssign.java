/*
 * Reads a semicolon-separated product mapping file and stores each product's assign code in
 * PRODUCTASSIGN, one row per product. The folder comes from the PRODUCTASSIGNPATH setting. Each
 * usable line is looked up by product code, then updated in place or inserted. Progress messages
 * report unknown products and a final count. With testRun set, the lookups and the count still
 * run, but nothing is written.
 */
package obvatia.bl.product;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import obvatia.bl.Main;
import obvatia.callback.CallbackObject;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ProxyCallbackProgressListener;

import org.springframework.stereotype.Service;

/**
 * Imports the product mapping of the assign API: ProductAssign.csv in the folder of the PRODUCTASSIGNPATH setting, one
 * "product code;assign code" a line, stored per product (PRODUCTASSIGN). A test run only reports the lines.
 */
@Service
public class ImportProductAssign {

    public void importProduct(CallbackObject pl, boolean testRun) throws ServerArchipelException {
        ProxyCallbackProgressListener progress = new ProxyCallbackProgressListener(pl);
        String folder = Main.getBean(SystemSettingsAndModulesMgr.class).getStringSettingValue("PRODUCTASSIGNPATH");
        // A null or empty setting falls back to ".", so the file is read from the process's
        // working directory.
        Path file = Paths.get(folder == null || folder.isEmpty() ? "." : folder).resolve("ProductAssign.csv");
        List<String> lines;
        try {
            // The whole file is read as UTF-8 before any database work. A read or decoding failure
            // therefore aborts the import without writing anything.
            lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new ServerArchipelException("The product mapping could not be read from " + file + ": " + e.getMessage(), e);
        }
        int imported = 0;
        for (String line : lines) {
            // String.split drops trailing empty fields, so "P1;" gives one field and is skipped
            // below. Fields after the second are ignored.
            String[] f = line.split(";");
            // Short or blank-code lines are skipped without any message. A header line passes this
            // check and is looked up like any other code.
            if (f.length < 2 || f[0].trim().isEmpty()) {
                continue;
            }
            long productID = DbUtils.queryLong(-1, "select PRODUCT_ID from PRODUCT where CODE = ?", f[0].trim());
            // Any id of zero or less counts as not found. The line is reported and is not counted.
            if (productID <= 0) {
                progress.setMessage(line + " : unknown product");
                continue;
            }
            // Update first, insert only when no row matched. In a test run the && short-circuits,
            // so neither statement runs. A product listed twice ends with the later line's code.
            // An assign code of spaces is stored as "".
            if (!testRun && DbUtils.update("update PRODUCTASSIGN set ASSIGNCODE = ?, TIMESTAMP = current_timestamp where PRODUCT_ID = ?", f[1].trim(),
                    productID) == 0) {
                DbUtils.update("insert into PRODUCTASSIGN (PRODUCT_ID, ASSIGNCODE, TIMESTAMP) values (?, ?, current_timestamp)", productID, f[1].trim());
            }
            // Counts lines, not distinct products, so duplicates are counted again.
            imported++;
        }
        progress.setMessage((testRun ? "Test run: products to map: " : "Products mapped: ") + imported);
    }
}
