/*
 * Writes the receive-in-stock history of one purchase order to a fixed-width text file for the
 * Kardex shuttle, then marks those rows as exported. exportPurchaseOrders reads the target
 * directory from a system setting, creates the file and opens a writer in the charset from
 * getAsciiCharset. It builds one padded record per history row using the formatString and
 * formatNumber helpers. It returns -2 for a missing directory or file, 0 when there is nothing to
 * export and 1 otherwise.
 */
package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.bl.garment.ReceiveInStockHistory;
import obvatia.bl.plant.Plant;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.garment.PDReceiveInStockHistory;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFileUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.HelperTools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Service;

@Service
public class ExportPOKardexShuttle implements MethodObject {
    /**
     * Supplies the rows to export and records afterwards that they were exported.
     */
    private PDReceiveInStockHistory pdReceiveInStockHistory;

    /**
     * Resolves the output charset from the plant's EXPORTCHARSET setting. Charset.forName throws
     * if the mapped name is unsupported.
     */
    private Charset getAsciiCharset() throws ServerArchipelException {
        Plant plant = getCurrentPlant();
        int chset = 0;
        ABSResourceBundle res = ABSResourceBundle.getBundle("ExportPOKardexShuttle_Res", ABSStringUtils.getLocale(getCurrentLanguage().getCode()));
        // A failed setting lookup is only logged, and code 0 is used, so the export continues with
        // the default mapping.
        try {
            chset = getIntSettingValue(plant, "EXPORTCHARSET");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSystemSetting") + " EXPORTCHARSET");
            chset = 0;
        }

        String charsetName = ABSStringUtils.getCharsetForSystemSetting(chset);
        return Charset.forName(charsetName);
    }

    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public long exportPurchaseOrders(long purchaseOrderNo) throws ServerArchipelException, IOException {
        ABSResourceBundle res = ABSResourceBundle.getBundle("ExportPOKardexShuttle_Res", ABSStringUtils.getLocale(getCurrentLanguage().getCode()));
        FileOutputStream fos = null;
        OutputStreamWriter osw = null;
        String dirPath = "";
        String fileName = "SHUTTLE_PO.EXP";
        File directory = null;
        File file = null;

        // Any failure to read the directory setting is logged and reported as -2, the same code as
        // a blank setting.
        try {
            dirPath = getStringSettingValue("EXPDIRSTOCKHANDLING");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSystemSetting") + " EXPDIRSTOCKHANDLING");
            dirPath = null;
            return -2L;
        }
        if (dirPath == null || "".equals(dirPath.trim())) {
            return -2L;
        }
        HelperTools.makeFolder(dirPath);
        directory = new File(dirPath);
        file = new File(directory, fileName);
        try {
            ABSFileUtils.createFile(file);
        } catch (IOException ioe) {
            ExceptionHandlerServer.handleWithLogOnly(ioe, res.getString("msgDirectoryInvalid"));
            return -2L;
        }
        // Opens in append mode when the file already exists, so repeated exports add records to
        // the same file instead of replacing it.
        fos = new FileOutputStream(file.getAbsolutePath(), file.exists());
        osw = new OutputStreamWriter(fos, this.getAsciiCharset());
        try {
            // An empty result returns 0, but the finally block still closes the streams and
            // deletes the file if it has no content.
            ArrayList<ReceiveInStockHistory> rshList = pdReceiveInStockHistory.getCollectionForExportKardexShuttle(purchaseOrderNo);
            if (rshList == null || rshList.isEmpty()) {
                return 0L;
            }
            ReceiveInStockHistory rsh = null;
            PurchaseOrderHeader poh = null;
            String line = "";
            Iterator<ReceiveInStockHistory> itRSH = rshList.iterator();
            while (itRSH.hasNext()) {
                rsh = itRSH.next();
                poh = rsh.getPurchaseOrderHeader();

                // one fixed-width record per received stock entry
                line = this.formatString(String.valueOf(poh.getSupplier().getSupplierNumber()), 6, true, '0');
                // Record layout from here: 3 and 6 blank columns, a zero-padded 6-digit order
                // number, a literal J, then product code, description, size and quality grade.
                line += this.formatString(" ", 3);
                line += this.formatString(" ", 6);
                line += this.formatString(String.valueOf(rsh.getPurchaseOrderNumber()), 6, true, '0');
                line += this.formatString("J", 1);
                line += this.formatString(rsh.getProduct().getCode(), 6);
                line += this.formatString(rsh.getProduct().getDescription(this.getCurrentLanguage()).getDescription(), 30);
                line += this.formatString(rsh.getSizeDefinition().getCode(), 3);
                line += this.formatString(rsh.getQualityGrade().getCode(), 1);
                // A negative batch number becomes six zeros. One longer than six digits keeps its
                // first six.
                line += this.formatNumber(poh.getExportBatchnumber(), 6, true, false);
                line += this.formatString(" ", 12);
                line += this.formatString(" ", 12);
                line += this.formatString(poh.getRemark(), 80);  // remark
                // Each record is 172 padded columns plus " 3", which makes 174 characters before
                // the CRLF.
                line += " 3\r\n";   // fixed suffix + new line
                osw.write(line);
            }
            // This runs only after every record was written, because an IOException from write
            // skips it.
            pdReceiveInStockHistory.updateForExportKardexShuttle(purchaseOrderNo);
            return 1L;
        } catch (IOException ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            // Closes the writer before the underlying stream so buffered characters are flushed
            // into the file.
            try {
                osw.close();
                fos.close();
                if (file.length() < 1) {
                    ABSFileUtils.deleteFile(file);
                }
            } catch (IOException ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
            }
        }
        return 1L;
    }

    /**
     * Truncates to strLen first and then trims, so the padding fills any space freed by the trim.
     * For example, "AB" with width 6, right-aligned with '0', gives "0000AB". A null input is
     * treated as empty and becomes strLen filler characters.
     */
    private static String formatString(String str, int strLen, boolean rightAlign, char filler) {
        String hlp = str;
        if (hlp == null) {
            hlp = "";
        }
        if (hlp.length() > strLen) {
            hlp = hlp.substring(0, strLen);
        }
        if (rightAlign) {
            hlp = ABSStringUtils.LeftPad(hlp.trim(), strLen, filler);
        } else {
            hlp = ABSStringUtils.rightPad(hlp.trim(), strLen, filler);
        }
        return hlp;
    }

    private static String formatString(String str, int strLen) {
        return ExportPOKardexShuttle.formatString(str, strLen, false, ' ');
    }

    private static String formatString(String str, int strLen, char filler) {
        return ExportPOKardexShuttle.formatString(str, strLen, false, filler);
    }

    /**
     * Right-aligns the decimal form of nr. For example, 42 with width 6 and leadZero gives
     * "000042". 1234567 becomes "234567" when truncLeft is set and "123456" otherwise. Negative
     * values render as pure padding.
     */
    private String formatNumber(long nr, int strLen, boolean leadZero, boolean truncLeft) {
        String hlp = String.valueOf(nr);
        if (nr < 0) {
            hlp = "";
        }
        hlp = hlp.trim();
        if (hlp.length() > strLen) {
            if (truncLeft) {
                hlp = hlp.substring(hlp.length() - strLen, hlp.length());
            } else {
                hlp = hlp.substring(0, strLen);
            }
        }
        if (leadZero) {
            hlp = ABSStringUtils.LeftPad(hlp, strLen, '0');
        } else {
            hlp = ABSStringUtils.LeftPad(hlp, strLen, ' ');
        }
        return hlp;
    }
}
