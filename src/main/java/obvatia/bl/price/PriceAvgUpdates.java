/*
 * Runs an average purchase price change for one product selection and reports it both to a
 * progress listener and to a timestamped log file. The public entry point either routes through
 * runThroughProxy to a method that runs in a new, committing transaction, or calls a plain method
 * directly, and both end in doUpdatePrices. That method writes a header describing the run, calls
 * the data layer to apply the new price, and formats the returned lines into a padded,
 * tab-separated table. The resource bundle, session and open log writer are held in fields and
 * shared by the helper methods during a run.
 */
package obvatia.bl.price;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.Currency;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.customer.PDCurrency;
import obvatia.dal.garment.PDStockValueAvgpp;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.FileEncodingWriter;
import obvatia.util.HelperTools;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Locale;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class PriceAvgUpdates implements MethodObject {

	private static final String LOG_DIRECTORY = "PRICEUPDATE";
	private static final String PROCESSING_FILE_NAME = "InventoryValueChange_AVGPP";

	private ABSResourceBundle res;
	private FileWriter logProcessing;
	private Session session;
	
    private PDCurrency pdCurrency;
	private PDStockValueAvgpp pdStockValueAvgpp;
	

    public PriceAvgUpdates() {				
		// The session is read once when the object is built, so the language and user shown in the
		// log are those current at construction.
		session = ServerSessionMgr.getCurrentSession();
	  	String languageCode = session.getCurrentLanguage().getCode();
		Locale defaultLocale = Locale.getDefault();
        String country = defaultLocale.getCountry();
		// The session language, lowercased, is combined with the JVM default country; for example
		// language "NL" with default country "BE" selects Locale("nl", "BE").
		languageCode = languageCode.toLowerCase();
        res = ABSResourceBundle.getBundle("ServerMessages_Res", new Locale(languageCode, country)); 
    }
    
    public void updatePrices(
            ProxyCallbackProgressListener proxyPL,
            long businessUnitID,
            boolean allSizes,
            boolean allGrades,
            String fromSizeCode,
            String toSizeCode,
            String fromGradeCode,
            String toGradeCode,
            String productCode,
            long productID,
            long currencyID,
            String actualValue,
            String actualQty,
            int stockType,
            String customer,
            long customerID,
            String oldPieceValue, 
            double newPieceValue,
			long reasonCodeID,
			String remark,
            boolean canCommit)
        throws ServerArchipelException, IOException {

        // The committing path goes through runThroughProxy rather than a direct call so that the
        // transaction annotation on updatePricesWithCommit is applied; the other path calls the
        // undecorated method directly.
        if (canCommit)
            runThroughProxy(this).updatePricesWithCommit(proxyPL, businessUnitID,
                    allSizes, allGrades, fromSizeCode, toSizeCode, fromGradeCode, toGradeCode,
                    productCode, productID, currencyID, actualValue, actualQty,
                    stockType, customer, customerID, oldPieceValue, newPieceValue, reasonCodeID, remark, canCommit);
        else
            updatePricesWithoutCommit(proxyPL, 
                    allSizes, allGrades, fromSizeCode, toSizeCode, fromGradeCode, toGradeCode,
                    productCode, productID, currencyID, 
                    stockType, customer, customerID, oldPieceValue, newPieceValue, reasonCodeID, remark, canCommit);
    }


    /**
     * REQUIRES_NEW with doCommit runs the update in its own transaction, which is committed when
     * the method ends.
     */
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public void updatePricesWithCommit(
            ProxyCallbackProgressListener proxyPL,
            long businessUnitID,
            boolean allSizes,
            boolean allGrades,
            String fromSizeCode,
            String toSizeCode,
            String fromGradeCode,
            String toGradeCode,
            String productCode,
            long productID,
            long currencyID,
            String actualValue,	
            String actualQty,
            int stockType,
            String customer,
            long customerID,
            String oldPieceValue, 
            double newPieceValue,
			long reasonCodeID,
			String remark,
            boolean canCommit)
        throws ServerArchipelException, IOException {
            doUpdatePrices(proxyPL, 
                    allSizes, allGrades, fromSizeCode, toSizeCode, fromGradeCode, toGradeCode,
                    productCode, productID, currencyID,  
                    stockType, customer, customerID, oldPieceValue, newPieceValue, reasonCodeID,  remark, canCommit);
    }

	/**
	 * Same work as updatePricesWithCommit but without its transaction annotation; canCommit is
	 * still passed on and only chooses the run-mode text and file name.
	 */
	public void updatePricesWithoutCommit(
            ProxyCallbackProgressListener proxyPL,
           boolean allSizes,
            boolean allGrades,
            String fromSizeCode,
            String toSizeCode,
            String fromGradeCode,
            String toGradeCode,
            String productCode,
            long productID,
            long currencyID,
            int stockType,
            String customer,
            long customerID,
            String oldPieceValue, 
            double newPieceValue,
			long reasonCodeID,
			String remark,
            boolean canCommit)
        throws ServerArchipelException, IOException {
            doUpdatePrices(proxyPL, 
                     allSizes, allGrades, fromSizeCode, toSizeCode, fromGradeCode, toGradeCode,                   
                    productCode, productID, currencyID,  
					stockType, customer, customerID, oldPieceValue, newPieceValue, reasonCodeID, remark, canCommit);
    }

    public void doUpdatePrices(
            ProxyCallbackProgressListener proxyPL,
            boolean allSizes,
            boolean allGrades,
            String fromSizeCode,
            String toSizeCode,
            String fromGradeCode,
            String toGradeCode,
            String productCode,
            long productID,
            long currencyID,
            int stockType,
            String customer,
            long customerID,
            String oldPieceValue, 
            double newPieceValue,
			long reasonCodeID,
			String remark,
            boolean canCommit)
        throws ServerArchipelException, IOException {

        // Fixed text shown in the header as the price type being updated.
        String name = "Average purchase price";

        // The empty name leaves an empty part in the file name, giving for example
        // InventoryValueChange_AVGPP__TestRun_<timestamp>.log.
        String logname = "";
        // Message displayed "Definitive run" or "Test run"
        String priceUpdateMode = (canCommit) ? res.getString("Definitive_Run") : res.getString("Test_Run");
        // Untranslated mode name used in the file name, while priceUpdateMode above is the
        // translated text shown to the user.
        String priceUpdateModeName = (canCommit) ? "Definitive" : "TestRun";

        // The log file is created before the try block, so a failure here is not handled by the
        // catch blocks below and propagates to the caller.
        logProcessing = new FileEncodingWriter(createLogFile(PROCESSING_FILE_NAME, logname, priceUpdateModeName));
        Currency currency = getCurrency(currencyID);
        int currencyDecimals= currency.getDecimals(); 
        // Formatted once with the currency's decimal count and reused in the header and in every
        // table row.
        String newPieceValueStr = ABSDateUtils.formatDoubleValue(newPieceValue, 7, currencyDecimals);


        String msg = null;

        try {

            // Timestamp taken from the server's local clock in day/month/year hour:minute form.
            msg = res.getString("Price_update_done_at") +
			  	  "\t: " + DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm").format(LocalDateTime.now());
            showMessage(proxyPL, logProcessing, msg, false);

            msg = res.getString("Price_update_from") +
			  	  "\t: " + session.getSysUserProfile().getFullName();
            showMessage(proxyPL, logProcessing, msg, false);

            msg = res.getString("Price_update_mode") +
			  	  "\t: " + priceUpdateMode;
            showMessage(proxyPL, logProcessing, msg, false);

            msg = res.getString("Price_update_for") +
			  	  "\t: " + name;
            showMessage(proxyPL, logProcessing, msg, false);

            addNewLineToLog(logProcessing);

            msg = res.getString("msgSPProduct")+ "\t: "  + productCode;
            showMessage(proxyPL, logProcessing, msg, false);

            showUserSelection(proxyPL, res.getString("msgFromSize"), allSizes, fromSizeCode, toSizeCode);
            showUserSelection(proxyPL, res.getString("msgFromGrade"), allGrades, fromGradeCode, toGradeCode);

            msg = res.getString("msgStocktype")+ "\t: "  + getStocktype(stockType);
            showMessage(proxyPL, logProcessing, msg, false);

			// add Old Value				
			msg = res.getString("msgOldAveragePrice")+ "\t: "  + oldPieceValue;
            showMessage(proxyPL, logProcessing, msg, false);

            msg = res.getString("msgNewAveragePrice")+ "\t: "  + newPieceValueStr;
            showMessage(proxyPL, logProcessing, msg, false);

            addNewLineToLog(logProcessing);

            msg = res.getString("msgCustomer1")+ "\t: "  + customer;
            showMessage(proxyPL, logProcessing, msg, false);

            addNewLineToLog(logProcessing);

            // Column widths are 20, 30, 20, 20, 20 and 20 characters; each data row below pads to
            // the same widths so the columns line up.
            msg = ABSStringUtils.rightPad(res.getString("Product_Code"), 20, ' ') + '\t' +
                ABSStringUtils.rightPad(res.getString("Product_Description"), 30, ' ') + '\t' +
                ABSStringUtils.rightPad(res.getString("Size_Code"), 20, ' ') + '\t' +
                ABSStringUtils.rightPad(res.getString("msgQualityGrade"), 20, ' ') + '\t' + 
				ABSStringUtils.rightPad(res.getString("msgOldPrice"), 20, ' ') + '\t' +
                ABSStringUtils.rightPad(res.getString("msgNewPrice"), 20, ' ');
            showMessage(proxyPL, logProcessing, msg, false);
            int pos1;
            int pos2;
			// call the update of the Avgpp 
            ArrayList fileLines = pdStockValueAvgpp.updateAvgPrices(allSizes, allGrades, productID, 
					fromSizeCode, toSizeCode, fromGradeCode, toGradeCode, 
					stockType, customerID,
					newPieceValue, currency, remark,
					reasonCodeID);

            // first line holds the product description, the others "size|grade|old price"
            String fLine = (String)fileLines.get(0);
            // The description is padded once to 30 characters and repeated in every row.
            String productDesc = ABSStringUtils.rightPad(fLine, 30, ' ');


            // Starts at index 1 because index 0 holds the product description.
            for (int i = 1; i < fileLines.size(); i++) {

                fLine = (String)fileLines.get(i);

                // First and last separators split the line into three fields; for "M|A|12.50" size
                // is "M", grade is "A" and old price is "12.50".
                pos1 = fLine.indexOf('|');
                pos2 = fLine.lastIndexOf('|');

                msg = ABSStringUtils.rightPad(productCode, 20, ' ') + '\t' +
                      productDesc + '\t' +
                      ABSStringUtils.rightPad(fLine.substring(0, pos1), 20, ' ') + '\t' +
                      ABSStringUtils.rightPad(fLine.substring(pos1 + 1, pos2), 20, ' ') + '\t' +
                      ABSStringUtils.rightPad(fLine.substring(pos2 + 1), 20, ' ') + '\t' +
                      ABSStringUtils.rightPad(newPieceValueStr, 20, ' ');


                showMessage(proxyPL, logProcessing, msg, false);
                // A blank line follows every data row.
                addNewLineToLog(logProcessing);
            }

            proxyPL = null;
            currency = null;

            // Closed here on success; the finally block below also runs closeLog.
            logProcessing.close();

        }
        catch (ProcessCancelledException pce)	{
			if (proxyPL != null) {
				proxyPL.setCancelledMessage(pce.getMessage());
			}
		}
        catch (Exception ex)  {
            // Any other failure is handed to the server exception handler.
            ExceptionHandlerServer.handle(ex);
        }
        finally {
                // Clearing the field after closing means showUserSelection, which writes to this
                // field, cannot reach a writer from a finished run.
                closeLog(logProcessing);
                logProcessing = null;
        }
    }

    /**
     * Log files go into a PRICEUPDATE subfolder of the configured log folder, or a relative
     * PRICEUPDATE folder when none is configured; the folder is made before the File is returned.
     */
    private static File createLogFile(String fileName, String priceTypeName, String runTypeName) {

         // The timestamp pattern yields a name part like yyyyMMdd_HHhmm, so two runs in the same
         // minute with the same mode get the same file name.
         fileName = fileName + "_" + priceTypeName + "_" + runTypeName + "_" +
        DateTimeFormatter.ofPattern("yyyyMMdd'_'HH'h'mm").format(LocalDateTime.now()) + ".log";
        String folder = null;
        if (ABSFolders.getInstance().getLogFolder().length() > 0) {
            folder = ABSFolders.getInstance().getLogFolder()+ File.separatorChar + LOG_DIRECTORY;
        }
        else {
            folder = LOG_DIRECTORY;
        }
        HelperTools.makeFolder(folder);
        return new File(folder, fileName);
    }

    /**
     * The message goes to the listener first, then to the log; a write failure is only logged, so
     * the run goes on. Every call shown passes error as false.
     */
    private void showMessage(ProxyCallbackProgressListener proxyPL, FileWriter fw, String message, boolean error) {
        try {
            if (error) {
                proxyPL.setErrorMessage(message);
            }
            else {
                proxyPL.setMessage(message);
            }
            addToLog(fw, message);
        }
        catch (IOException ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_into_log"));
        }
    }

    private static void addToLog(FileWriter fw, String message) throws IOException {
        // Each entry ends with a CR LF pair.
        fw.write(message + "\r\n");
    }

    private static void addNewLineToLog(FileWriter fw) throws IOException {
        // A blank line is written as a single space.
        addToLog(fw, " ");
    }

    private void closeLog(FileWriter logProcessing) {
        try {
            // A null writer is skipped; a failure while closing is logged and not rethrown.
            if (logProcessing != null) {
                logProcessing.close();
            }
        }
        catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_close_log_file"));
        }
    }

    private Currency getCurrency(long currencyID) throws ServerArchipelException {
        // The Currency starts with only its id, and loadInfo fills in the rest, including the
        // decimal count used for formatting.
        Currency currentCurrency = new Currency(currencyID);
        pdCurrency.loadInfo(currentCurrency);
        return currentCurrency;
    }

    /**
     * Writes "All" when the flag is set, otherwise the From and To codes.
     */
    private void showUserSelection(ProxyCallbackProgressListener proxyPL, String name, boolean all, String from, String to) {
        String message = name + "\t: ";
        if (all)
            message += res.getString("All");
        else {
            message += res.getString("From") + " " + from + " " + res.getString("To") + " " + to;
        }
        showMessage(proxyPL, logProcessing, message, false);
    }


   private String getStocktype(int stockType){

		String string="";
        // Stock type 1, 2 or 3 maps to a translated label; any other value yields an empty string.
        switch (stockType) {
					case 1:
						string=res.getString("msgGeneralStock");
					break;
					case 2:
						string=res.getString("msgCustomerRelated");
					break;
					case 3:
						string=res.getString("msgGeneralStockAndCustomerRelated");
					break;
        }
		return string;
   }

}
