/*
 * Writes one semicolon-separated CSV line for each selected customer into a dated file in a
 * configured export directory, and logs progress to a timestamped text file. createExportFile
 * reads plant settings for the charset, the directory and a min/max cluster range, then fetches
 * the matching customers. For each customer it looks up the first contact person and the youngest
 * active contract, and getCustomer builds the line from them. The format helpers quote each field
 * and end it with a separator, and showMessage and addToLog append lines to the log writer opened
 * at the start. The run stops early, after a log message, when the directory or the cluster bounds
 * are missing or when no customer matches.
 */
package obvatia.bl.customer;

import obvatia.bl.MethodObject;
import obvatia.bl.contract.ContractsPerCustomer;
import obvatia.bl.plant.Plant;
import obvatia.dal.contract.PDContractsPerCustomer;
import obvatia.dal.customer.PDContactPerson;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDLanguage;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSFileUtils;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.FileEncodingWriter;
import obvatia.util.HelperTools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.sql.Date;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.springframework.stereotype.Service;

@Service
public class ExportToCobra implements MethodObject {
	/**
	 * Base name of the run's log file; createLogFile adds the date, the time and .txt to it.
	 */
	private static final String PROCESSING_FILE_NAME = "ExportCustomersToCobra";
	/**
	 * Data access helpers: pdCustomer supplies the customer list, pdLanguage loads the plant
	 * language, and pdContactPerson and pdContractsPerCustomer give the per-customer lookups.
	 */
	private PDCustomer pdCustomer;
    private PDLanguage pdLanguage;
    private PDContactPerson pdContactPerson;
    private PDContractsPerCustomer pdContractsPerCustomer;

	public ExportToCobra() {
		super();
	}

	/**
	 * A failed setting read is logged and replaced by a fallback, so it does not throw. A missing
	 * directory, missing cluster bounds or an empty customer list ends the run after a log line.
	 * IOExceptions go to ExceptionHandlerServer.handle. The finally block closes the export
	 * streams and the log on every exit, including the early returns.
	 */
	public void createExportFile(Plant plant)
			throws ServerArchipelException {
        // Context text that showMessage passes on if a log write fails; it is set once the bundle
        // is loaded.
        String errorMessage = "";
        FileOutputStream fos = null;
		OutputStreamWriter osw = null;
		FileWriter logProcessing = null;
        ABSResourceBundle res = null;
        // 1.0 check if params are Ok
        // 1.1 min, max and exportdirectory
        // 1.2 there is at least 1 customer selected (else return message)
        // 1.2.1 foreach customer get contactperson & contract
        // 2.0 start exporting
		try {
            // The bundle is chosen by the plant's language code, so all resource-based log lines
            // use that language.
            res = ABSResourceBundle.getBundle("ExportToCobra_Res",
                                              ABSStringUtils.getLocale(plant.getLanguage().getCode()));
            errorMessage = res.getString("Cannot_write_to");
            // If the read fails, chset falls back to 0, and 0 is still passed to
            // getCharsetForSystemSetting, so the export goes on.
            int chset = 0;
            try {
                chset = getIntSettingValue(plant, "EXPORTCHARSET");
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex,
                                                         res.getString("msgErrSystemSetting") + " EXPORTCHARSET");
                chset = 0;
            }
            String charsetName = ABSStringUtils.getCharsetForSystemSetting(chset);
            Charset asciiCharset = Charset.forName(charsetName);
            //writting log
			logProcessing = new FileEncodingWriter(createLogFile(PROCESSING_FILE_NAME));
            SimpleDateFormat sdft = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
            showMessage(logProcessing, res.getString("msgProcessStarted") + " " +
                        sdft.format(Date.valueOf(LocalDate.now())), errorMessage);
            showMessage(logProcessing, " ", errorMessage);
            //try to obtain export directory
            String dirPath = "";
            try {
                dirPath = getStringSettingValue(plant, "EXPDIRCOBRA");
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex,
                                                         res.getString("msgErrSystemSetting") + " EXPDIRCOBRA");
                dirPath = null;
            }
            //if exportdirectory is accessible..
            //else log message and exit
            if ((dirPath == null) || ("".equals(dirPath.trim()))) {
                showMessage(logProcessing, res.getString("msgNoDirectory"), errorMessage);
                return;
            }else{
                HelperTools.makeFolder(dirPath);
            }
            //try to obtain the cluster selection
            //if min and/or max is not available, then exit
            String minClusterCode = "";
            String maxClusterCode = "";
            try {
                minClusterCode = getStringSettingValue(plant, "EXPCOBRAMINCLUSTER");
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex,
                                                         res.getString("msgErrSystemSetting") + " EXPCOBRAMINCLUSTER");
                minClusterCode = null;
            }
            try {
                maxClusterCode = getStringSettingValue(plant, "EXPCOBRAMAXCLUSTER");
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex,
                                                         res.getString("msgErrSystemSetting") + " EXPCOBRAMAXCLUSTER");
                maxClusterCode = null;
            }
            // Both bounds must be readable; an empty string still passes and is handed to the
            // customer query as it is.
            if ((minClusterCode == null) || (maxClusterCode == null)) {
                showMessage(logProcessing, res.getString("msgNoClusterDefinitionFound") +
                            "EXPCOBRAMINCLUSTER EXPCOBRAMAXCLUSTER", errorMessage);
                return;
            }else{
                showMessage(logProcessing, res.getString("minCluster") + " " + minClusterCode, errorMessage);
                showMessage(logProcessing, res.getString("maxCluster") + " " + maxClusterCode, errorMessage);
            }
            //getting all customers with cluster between min and max
            String printFileName = "COBRA_";
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            Date currentDate = Date.valueOf(LocalDate.now());
            printFileName += sdf.format(currentDate) + ".CSV";
            pdLanguage.loadInfo(plant.getLanguage());
            ArrayList customers = new ArrayList();
            customers = pdCustomer.getCustomerForCobraExport(minClusterCode, maxClusterCode, plant.getLanguage());
            // Null and empty query results both end the run before any export file is opened.
            if ((customers == null) || (customers.isEmpty())) {
                showMessage(logProcessing, res.getString("msgNoCustomersFound"), errorMessage);
                return;
            }
            //obtain writer for export file
            File directory = new File(dirPath);
            File file = new File(directory, printFileName);
            ABSFileUtils.createFile(file);
            // Append is false, so an existing file of the same name is truncated rather than
            // extended.
            fos = new FileOutputStream(file.getAbsolutePath(), false);
			// The lines are encoded with the charset chosen from EXPORTCHARSET.
			osw = new OutputStreamWriter(fos, asciiCharset);
            showMessage(logProcessing,
                        res.getString("msgFileName") + " " + file.getPath(), errorMessage);
            showMessage(logProcessing, " ", errorMessage);

            Customer cust = null;
            ContactPerson cp = null;
            ContractsPerCustomer cc = null;
            String sbuff = "";
            Iterator it = customers.iterator();
            while (it.hasNext()) {
                cust = (Customer)it.next();
                showMessage(logProcessing,
                            "\t" + res.getString("msgExpCust") + " " +
                            formatNumber(cust.getNumber(), 12, false, false) + " " + cust.getName(),
                            errorMessage);
                // The contact person and the contract may each be null; getCustomer handles both
                // cases.
                cp = pdContactPerson.getFirstContactPersonForCustomer(cust.getID());
                cc = pdContractsPerCustomer.getYoungestAndActiveContract(cust.getID());
                sbuff = getCustomer(cust, cp, cc, plant.getLanguage());
                osw.write(sbuff);
                // Each written customer is removed, so the list empties as the loop advances.
                it.remove();
            }
            // Closing here flushes the file before the end message is logged; the finally block
            // covers the paths that never reach this point.
            if (osw != null) {
                osw.close();
            }

            if (fos != null) {
                fos.close();
            }

            showMessage(logProcessing, " ", errorMessage);
            showMessage(logProcessing,
                        res.getString("msgProcessEnded") + " " +
                        sdft.format(Date.valueOf(LocalDate.now())), errorMessage);
		} catch (IOException ex) {
			// Only IOException is caught here; any other exception leaves the method after the
			// finally block has run.
			ExceptionHandlerServer.handle(ex);
		}finally{
            try {
                if (osw != null) {
                    osw.close();
                }

                if (fos != null) {
                    fos.close();
                }
                if(logProcessing!=null){
                    logProcessing.close();   
                }
            } catch (Exception ex) {
                // Close failures are only logged, so they do not mask the outcome of the export.
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
            }
        }

		return;
	}
    
    /**
     * Builds the CSV line from fields numbered 1 to 19. The string and number helpers end each
     * field with their own semicolon. formatDate does not, so a semicolon is appended here after
     * each date except the last. The line ends with CRLF.
     */
    private String getCustomer(Customer cust, ContactPerson cp, ContractsPerCustomer cc, Language lang){
        String sbuff = "";
        //getting info about the layout of the export
        //here the layout is hardcoded: should define fields in details level so that
        //function always knows what to print: but for the time being...
        //1: debtor number
        sbuff += formatNumber(cust.getDebtor().getNumber());
        //2: debtor name
        sbuff += formatString(cust.getDebtor().getName());
        //3: debtor street
        sbuff += formatString(cust.getDebtor().getInvoiceAddress().getStreet());
        //4: debtor zipcode
        sbuff += formatString(cust.getDebtor().getInvoiceAddress().getZipCode());
        //5: debtor city
        sbuff += formatString(cust.getDebtor().getInvoiceAddress().getCity());
        //6: customer number: this field defines the sort order
        sbuff += formatNumber(cust.getNumber());
        //7: customer name
        sbuff += formatString(cust.getName());
        //8: customer street
        sbuff += formatString(cust.getVisitAddress().getStreet());
        //9: customer zipcode
        sbuff += formatString(cust.getVisitAddress().getZipCode());
        //10: customer city
        sbuff += formatString(cust.getVisitAddress().getCity());
        //11: contact person name (only first)
        sbuff += ((cp==null)?"":formatString(cp.getName()));
        //12: phone number
        sbuff += formatString(cust.getPhoneNo());
        //13: fax number
        sbuff += formatString(cust.getFaxNo());
        //if no contract is available, then add empty contract!
        if(cc==null){
            // An empty contract stands in for a missing one, so the date calls below need no null
            // checks; formatDate writes "" for null dates.
            cc = new ContractsPerCustomer();
        }
        //14: contract signed date
        sbuff += formatDate(cc.getSignDate())+";";
        //15: contract date active
        sbuff += formatDate(cc.getDateActive())+";";
        //16: contract date inactive
        if(ABSDateUtils.compareSQLDates(cc.getDateInactive(), ABSDateUtils.getABSMaxDate()) == 0){
            cc.setDateInactive(null);
        }
        sbuff += formatDate(cc.getDateInactive())+";";
        //17: contract next anniversary date
        sbuff += formatDate(cc.getNextAnniversaryDate())+";";
        //18: cluster
        String hlp = cust.getMarketSegment().getCode().trim();
        if(cust.getMarketSegment().getDescription(lang)!=null){
            if(cust.getMarketSegment().getDescription(lang).getDescription() != null){
                hlp += " ";
                hlp += cust.getMarketSegment().getDescription(lang).getDescription().trim();
            }
        }
        sbuff += formatString(hlp);
        //19: customer date inactive
        if(ABSDateUtils.compareSQLDates(cust.getDateInactive(), ABSDateUtils.getABSMaxDate()) == 0){
            cust.setDateInactive(null);
        }
        sbuff += formatDate(cust.getDateInactive());
        //writting to csv
		sbuff = sbuff +"\r\n";
        return sbuff;
    }
    
    /**
     * Trims and quotes the text and ends it with a semicolon, e.g. "  Smith " becomes "Smith"; and
     * null becomes "";.
     */
    private static String formatString(String text) {
		if(text == null){
			return "\"\";";
		}else{
			return "\"" + text.trim() + "\";";
		}
	}

	/**
	 * With the default-locale NumberFormat, no fraction digits and grouping off, 1234567 becomes
	 * "1234567"; without thousand separators.
	 */
	private static String formatNumber(long nr) {
        // formats a long as a quoted integer without grouping
		NumberFormat nf0 = NumberFormat.getInstance();
		nf0.setMinimumFractionDigits(0);
		nf0.setMaximumFractionDigits(0);
		nf0.setParseIntegerOnly(true);
		nf0.setGroupingUsed(false);
		return "\"" + nf0.format(nr).trim() + "\";";
	}

	/**
	 * A negative number becomes an empty string before padding. Example with strLen 5: 1234567
	 * becomes "34567" if truncLeft is true and "12345" otherwise. The result goes to
	 * ABSStringUtils.LeftPad with strLen and either '0' or a space as the fill character, as the
	 * log line uses with length 12.
	 */
	private static String formatNumber(long nr, int strLen, boolean leadZero,
			boolean truncLeft) {
        // formats a long to a fixed length, negative numbers become blank
		String hlp = String.valueOf(nr);
		if (nr < 0) {
			hlp = "";
		}
		hlp = hlp.trim();
		if (hlp.length() > strLen) {
			if (truncLeft) {
				hlp = hlp.substring(hlp.length() - strLen, hlp.length());
			}
			else {
				hlp = hlp.substring(0, strLen);
			}
		}
		// add leading zeros?
		if (leadZero) {
			hlp = ABSStringUtils.LeftPad(hlp, strLen, '0');
		}
		else {
			hlp = ABSStringUtils.LeftPad(hlp, strLen, ' ');
		}
		return hlp;
	}

	/**
	 * Writes the date as "dd.MM.yyyy" in quotes, or "" for null, with no trailing semicolon.
	 */
	private static String formatDate(Date date) {
        SimpleDateFormat dateFormat;
        dateFormat = new SimpleDateFormat("dd.MM.yyyy");
        if(date == null){
            return "\"\"";
        }else{
            return "\"" + dateFormat.format(date)+"\"";
        }
	}

	/**
	 * Writes only when a log writer exists; an IOException is logged with errorMessage and
	 * swallowed, so a failed log write does not stop the export.
	 */
	protected void showMessage(FileWriter fw, String message, String errorMessage) {
		if (fw != null) {
			try {
				addToLog(fw, message);
			}
			catch (IOException ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, errorMessage);
			}
		}
	}

	/**
	 * Flushes after every line, so the log file holds all messages written so far even if the run
	 * fails later.
	 */
	protected void addToLog(FileWriter fw, String message) throws IOException {
		fw.write(message + "\r\n");
		fw.flush();
	}

	/**
	 * The file name follows the pattern ExportCustomersToCobra_<yyyyMMdd>_14h05.txt, here for
	 * 14:05. If the configured log folder is empty, the relative folder EXPORTTOCOBRA is used;
	 * Java resolves it against the working directory.
	 */
	protected File createLogFile(String fileName) {
		Calendar cal = ABSCalendar.getInstance();
		SimpleDateFormat sdf;
		// name is <fileName>_yyyyMMdd_HHhmm.txt
		sdf = new SimpleDateFormat("yyyyMMdd'_'HH'h'mm");
		String logMask = sdf.format(cal.getTime());
		fileName = fileName + "_" + logMask + ".txt";
		String folder = null;
		if (ABSFolders.getInstance().getLogFolder().length() > 0) {
			folder = ABSFolders.getInstance().getLogFolder();
		} else {
			folder = "EXPORTTOCOBRA";
		}
		HelperTools.makeFolder(folder);
		return new File(folder, fileName);
	}

}
