/*
 * Imports a fixed-width transaction file from a directory set per plant and records each row for a
 * wearer. run claims TRANSVL.ASC by renaming it to .ABS, hands it to processWearersFromImportFile,
 * and then moves it into a DONE subfolder under a timestamped name whose extension shows whether
 * every row succeeded. The parser takes the customer from the first line and the delivery date
 * from the second. It then passes each following row to createOrStoreWearerForLtcTrans and tallies
 * rows by their first 36 characters for a summary table in the job log. run must set asciiCharset
 * before parsing, and the constructor prepares the message bundle and log folder used throughout.
 */
package obvatia.bl.garment;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.garment.PDWearer;
import obvatia.dto.DTONumber;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSFileUtils;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class ProcessImportLctTransactions implements MethodObject {
    /**
     * The incoming file is TRANSVL.ASC in the import folder; while it is processed it is named
     * TRANSVL.ABS, and afterwards it is archived under DONE as TRANSVL_ plus a timestamp, with
     * .ASC when every row succeeded and .ERR otherwise.
     */
    public static final String FILE_IMPORT_NAME = "TRANSVL";
    public static final String FILE_IMPORT_EXT_ORIG = ".ASC";
    public static final String FILE_IMPORT_EXT_ERR = ".ERR";
    public static final String FILE_IMPORT_EXT_ABS = ".ABS";

    public static final String FILE_IMPORT_PROCESSED = "DONE";

    /**
     * Chosen in run from the EXPORTCHARSET setting; processWearersFromImportFile decodes every
     * line with it, so run has to assign it before the file is read.
     */
    private Charset asciiCharset;

    private PDCustomer pdCustomer;
    private PDWearer pdWearer;
	
	ABSResourceBundle res;
	
	protected SimpleDateFormat fmt = new SimpleDateFormat( "dd/MM/yyyy HH:mm:ss" );
	String dirPath = null;
	
    /**
     * Captured when the bean is created; with prototype scope Spring builds a new instance for
     * each lookup, so this is the session current at that moment.
     */
    private Session session = ServerSessionMgr.getCurrentSession();
	
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
    /**
     * Builds the message bundle from the session language, lower-cased, combined with the country
     * of the JVM default locale, and places the log folder in an ImportLctTransactions subfolder
     * of the log folder.
     */
    public ProcessImportLctTransactions() throws ServerArchipelException {
		String languageCode = session.getCurrentLanguage().getCode();
		Locale defaultLocale = 	Locale.getDefault();
		String country = defaultLocale.getCountry();
		languageCode = languageCode.toLowerCase();
		res = ABSResourceBundle.getBundle( "ServerMessages_Res", new Locale( languageCode, country ) );
		dirPath = ABSFolders.getInstance().getLogFolder() + File.separatorChar + "ImportLctTransactions";
    }

    // Parses a date in the form ddMMyyyy; returns null if it is not a valid date
    private Date getDateFromString(String dateStr){
        // Positions 0-2 hold the day, 2-4 the month and 4-8 the year; each is range-checked, and
        // the day is checked against the real length of the month, so day 31 with month 04 returns
        // null because the maximum is 30.
        if (dateStr == null || "".equals(dateStr.trim()))
            return null;

        try{
            Calendar cal = ABSCalendar.getInstance();
            String dummyStr = null;
            Integer dummyInteger = null;

            dummyStr = dateStr.substring( 4, 8 );
            dummyInteger = Integer.valueOf( dummyStr );

            int year = dummyInteger;

            if (year < 1900 || year > 9999) {
                return null;
            }

            cal.set( Calendar.YEAR, year );

            dummyStr = dateStr.substring( 2, 4 );
            dummyInteger = Integer.valueOf( dummyStr );

            int month = (int) dummyInteger;
            if (month < 1 || month > 12) {
                return null;
            }

            cal.set( Calendar.MONTH, ABSDateUtils.fromABSToJavaMonth( dummyInteger ) );

            int maxDayOfMonth = ABSDateUtils.getMaxDayOfMonth(year, ABSDateUtils.fromABSToJavaMonth(month));

            dummyStr = dateStr.substring( 0, 2 );
            dummyInteger = Integer.valueOf( dummyStr );

            if (dummyInteger < 1 || dummyInteger > maxDayOfMonth) {
                return null;
            }

            cal.set( Calendar.DAY_OF_MONTH, dummyInteger  );

            return new Date(cal.getTime().getTime());
        }
        catch (Exception ex){
        	return null;
        }
    }

    /**
     * Drives one import: resolves the charset, opens the job log, claims the file by renaming it,
     * parses it, then archives it; the early returns also pass through the finally block that ends
     * the log.
     */
    public void run( PlantProcess plantprocess ) throws ServerArchipelException {

        String errorMsg = "";
        AbsLogProcessJob absLogProcessJob = plantprocess.getAbsLogProcessJob();

        long absLogProcessJobID = -1;
        int systemSettingLogDestination = 1;

        ScheduledProcessLogFile log	= null;
        try {
            ///Set the ASCII charset for export depending on system setting
            int chset = 0;
            // A missing or unreadable EXPORTCHARSET setting falls back to value 0 instead of
            // aborting the run.
            try {
                chset = systemSettingsAndModulesMgr.getIntSettingValue(plantprocess.getPlant() , "EXPORTCHARSET");
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex,"Error getting system setting EXPORTCHARSET");
                chset = 0;
            }
            String charsetName = ABSStringUtils.getCharsetForSystemSetting(chset);
            asciiCharset = Charset.forName(charsetName);

            if (absLogProcessJob != null) {
                absLogProcessJobID = absLogProcessJob.getID();
                systemSettingLogDestination = absLogProcessJob.isWriteAlsoInFile() ? 2 : 0;
            }
            log 			= new ScheduledProcessLogFile( "ImportLCTTransaction", ABSStringUtils.getTimestampToString(Timestamp.valueOf(LocalDateTime.now())), absLogProcessJobID, systemSettingLogDestination, dirPath );
            log.addMessageLinePlusNewLine (res.getString( "msgImportLCT"));
            log.addMessageLinePlusNewLine (res.getString( "msgSPDateTime") + ":\t" + fmt.format(ABSCalendar.getInstance().getTime()));
            log.addMessageLinePlusNewLine ("");

            // The setting is joined straight to the file name, so it has to end with a path
            // separator: a value ending in import/ gives import/TRANSVL.ASC, while one without the
            // slash gives importTRANSVL.ASC.
            String path = systemSettingsAndModulesMgr.getStringSettingValue(plantprocess.getPlant(),"IMPORTDIRLCTTRANS");
            File file = new File(path + FILE_IMPORT_NAME + FILE_IMPORT_EXT_ORIG);
            // A missing file is logged as nothing received and ends the run without an error.
            if (!file.exists()) {
                log.addMessageLinePlusNewLine( res.getString( "msgWrongDirFile") + " " + path + FILE_IMPORT_NAME + FILE_IMPORT_EXT_ORIG + ". " + res.getString( "msgNoFilesReceived"));
                return;
            }
            File renamedFile = new File(path + FILE_IMPORT_NAME + FILE_IMPORT_EXT_ABS);
            boolean renamed = false;
            errorMsg =  res.getString( "msgUnableToRename") + " " + path + FILE_IMPORT_NAME;

            // A leftover .ABS from an earlier run is removed first, because File.renameTo may fail
            // when the target already exists, depending on the platform.
            ABSFileUtils.deleteFileIfExists(renamedFile);

            renamed = file.renameTo( renamedFile );

            // If the rename fails, the file keeps its .ASC name and is not parsed.
            if (!renamed) {
                log.addMessageLinePlusNewLine( errorMsg, 3);
                return;
            }
            else {
                // processedOK is false if any row failed or reading stopped on an exception; it
                // only picks the archive extension, because the file is moved either way.
                boolean processedOK = processWearersFromImportFile(log, path + FILE_IMPORT_NAME + FILE_IMPORT_EXT_ABS);

                File processedDir = new File(path + FILE_IMPORT_PROCESSED);

                if (!processedDir.exists() || !processedDir.isDirectory()) {
                    processedDir.mkdir(); //Does not create parents!
                }

                File renamedFileAndDir = new File(path + FILE_IMPORT_PROCESSED + File.separatorChar + FILE_IMPORT_NAME + "_"
                        + ABSStringUtils.getTimestampToString(Timestamp.valueOf(LocalDateTime.now()))
                        +  (processedOK ? FILE_IMPORT_EXT_ORIG : FILE_IMPORT_EXT_ERR));

                errorMsg =  res.getString( "msgUnableToRenameDir") + renamedFileAndDir.getCanonicalPath();
                renamed = renamedFile.renameTo( renamedFileAndDir );
                // A failed archive move is only logged; the file stays as .ABS, and the next run
                // deletes it before its own rename.
                if (!renamed) {
                    log.addMessageLinePlusNewLine( errorMsg, 3);
                }

            }
        }
        catch (Exception e) {
			// Logs whatever errorMsg last held: empty before the first rename, otherwise the
			// message of the most recent rename step.
			ExceptionHandlerServer.handle( e );
			log.addMessageLinePlusNewLine( errorMsg, 3);
			return;
		}
		finally {
			if( log != null )
				log.end();
		}
    }

    /**
     * The column widths 20+20+8+5+25 add up to 78, the length of the dash rule drawn under the
     * header and after the rows.
     */
    private void addHeaderToLog(ScheduledProcessLogFile log) throws ServerArchipelException {
        log.addMessageLinePlusNewLine (ABSStringUtils.rightPad(res.getString("msgTransactionCode"),20,' ') +
                                        ABSStringUtils.rightPad(res.getString("msgBagId"),20,' ') +
                                        ABSStringUtils.rightPad(res.getString("msgProduct"),8,' ') +
                                        ABSStringUtils.rightPad(res.getString("msgQty3"),5,' ') +
                                         ABSStringUtils.rightPad(res.getString("msgRemark"),25,' ')
                , 1);
    }

    /**
     * Keys are the line's fixed-width transaction (15), bag id (15) and product code (6) fields,
     * which the substring offsets 0/15/30/36 split again.
     */
    private void addProductLinesToLog(ScheduledProcessLogFile log, HashMap hashCount) throws ServerArchipelException {

        // HashMap iteration order is unspecified, so the summary rows do not follow the order of
        // lines in the file.
        Iterator iterator = hashCount.keySet().iterator();

        while (iterator.hasNext()) {
            String key = (String) iterator.next();

            DTONumber dtoNumber = (DTONumber) hashCount.get(key);

            // The remark column is null for a key whose first row succeeded; otherwise it holds
            // that first row's error text, which starts with a newline.
            log.addMessageLinePlusNewLine (ABSStringUtils.rightPad(key.substring(0, 15),20,' ') +
                                            ABSStringUtils.rightPad(key.substring(15, 30),20,' ') +
                                            ABSStringUtils.rightPad(key.substring(30, 36),8,' ') +
                                            ABSStringUtils.rightPad(dtoNumber.getNumber() + "",5,' ') +
                                            ABSStringUtils.rightPad(dtoNumber.getName(),25,' '), 1);

        }
    }

    private boolean processWearersFromImportFile(ScheduledProcessLogFile log, String path) throws ServerArchipelException {
        BufferedReader bufferedReader = null;
        String errorMsg = "";
        int crtLine = 0;
        Date today = Date.valueOf(LocalDate.now());

        // One Wearer instance is reused for every row; only its customer is set before each store.
        Wearer wearer = new Wearer(-1);

        String customerName = null;
        Customer cust = null;

        Date deliveryDate = null;
        String ddmm = null;
        int year = 0;

        String transactionNumber = null;
        String bagID = null;
        String productCode = null;

        HashMap<String, DTONumber> hashCount = new HashMap<>();

        addHeaderToLog(log);
        log.addMessageLinePlusNewLine (ABSStringUtils.rightPad("",78,'-'));

        int totalRows = 0;
        int totalRowsSkipped = 0;

        boolean retCreateOrStore = false;
        boolean processedOK = true;

        String key = null;

        try {
            File file = new File(path);
            FileInputStream readingfile = new FileInputStream(file);

            // Closing bufferedReader in the finally block also closes the wrapped
            // InputStreamReader and FileInputStream.
            bufferedReader = new BufferedReader(new InputStreamReader(readingfile, asciiCharset));

            String importLine = null;
            while ((importLine = bufferedReader.readLine())!= null) {

                // The first blank line ends the import: later lines, even non-blank ones, are
                // never read.
                if (importLine.isBlank()) break;

                try {
                    crtLine++;
                    if (crtLine == 1) {
                        customerName = importLine.trim();

                        // The customer is looked up once and attached to every following row.
                        cust = pdCustomer.getCustomerForLCTTransaction(customerName, res);

                        continue;
                    }
                    else if (crtLine == 2) {
                        // Only the first four characters, ddMM, are used, and the year is
                        // inferred: a December date read in January belongs to the previous year,
                        // otherwise to the current one, so 1512 read in January means 15 December
                        // of last year while 1511 stays in the current year.
                        ddmm = importLine.substring(0, 4);
                        if ("12".equals(ddmm.substring(2)) && ABSDateUtils.getMonthNumber(today) == 1)
                            year = ABSDateUtils.getYearNumber(today) - 1;
                        else
                            year = ABSDateUtils.getYearNumber(today);
                        // An invalid day or month leaves deliveryDate null instead of raising an
                        // error, and that null is passed on to every row.
                        deliveryDate = getDateFromString(ddmm + year);

                        continue;
                    }

                    // Characters 0-15 are the transaction number, 15-30 the bag id and 30-36 the
                    // product code, each trimmed; a line shorter than 36 characters throws
                    // StringIndexOutOfBoundsException, which the per-row catch does not handle.
                    transactionNumber = importLine.substring(0, 15).trim();
                    bagID = importLine.substring(15, 30).trim();
                    productCode = importLine.substring(30, 36).trim();

                    wearer.setCustomer(cust);
                    // The untrimmed 36-character prefix is the summary key, so lines with
                    // identical transaction, bag and product fields collapse into one count.
                    key = importLine.substring(0, 36);

                    retCreateOrStore = runThroughProxy(this).createOrStoreWearerForLtcTrans(wearer, deliveryDate, transactionNumber, bagID, productCode);
                }
                catch (ServerArchipelException | NumberFormatException ex) {
                    // Only ServerArchipelException and NumberFormatException are handled per row;
                    // other exceptions abort the remaining rows in the outer catch.
                    errorMsg = res.getString( "msgError1") + ": " + ex.getMessage() + " (" + res.getString( "msgTransactionCode") + " " + transactionNumber +
                            ", " + res.getString( "msgBagId") + " " + bagID + ", " + res.getString( "msgProduct") + " " + productCode + ")\n";
                    ExceptionHandlerServer.handleWithLogOnly( ex, ex.getMessage() );
                    processedOK = false;
                    retCreateOrStore = false;
                    // Errors on the two header lines skip the counting below, while a failed
                    // transaction row falls through so it is still counted as skipped.
                    if (crtLine <= 2)
                        continue;
                }
                // A repeated key only raises the count and keeps the remark of its first
                // occurrence; three identical lines where the first failed give count 3 with that
                // first error.
                if( hashCount.containsKey( key) )  {
                    DTONumber dtoNumber = hashCount.get( key );
                    hashCount.put( key, new DTONumber( -1, dtoNumber.getNumber()+1, dtoNumber.getName() ) );
                } else {
                    hashCount.put(key, new DTONumber(-1, Long.valueOf(1), (retCreateOrStore ? null : "\n" + errorMsg)));
                }

                // Every failed row is counted, repeats of a key included, so this total can exceed
                // the number of error remarks in the summary.
                if (!retCreateOrStore)
                    totalRowsSkipped++;

                totalRows++;
            }
        } catch (FileNotFoundException e) {
            // Reached when the renamed .ABS file cannot be opened for reading.
            errorMsg = res.getString( "msgImportFile") + " " + path + " " + res.getString( "msgnot_found_1") + "\n";
            log.addMessageLinePlusNewLine( errorMsg, 3);
            processedOK = false;
        } catch (Exception ex) {
            // Any other exception stops reading, but rows already counted still appear in the
            // summary written below.
            ExceptionHandlerServer.handleWithLogOnly( ex, ex.getMessage() );
            processedOK = false;
        } finally {
            try {
                if(bufferedReader != null)
                    bufferedReader.close();
            } catch( IOException e ) {
                ExceptionHandlerServer.handle(e);
            }
        }

        // The summary is written even after a failed read, so the log shows what was processed up
        // to that point.
        addProductLinesToLog(log, hashCount);
        log.addMessageLinePlusNewLine (ABSStringUtils.rightPad("",78,'-'));
        log.addMessageLinePlusNewLine (ABSStringUtils.rightPad(res.getString( "msgTotalRows") + ":", 25,' ') + totalRows);
        log.addMessageLinePlusNewLine (ABSStringUtils.rightPad(res.getString( "msgTotalRowsSkipped") + ":", 25,' ') + totalRowsSkipped);

        return processedOK;
    }

    /**
     * Declared with REQUIRES_NEW propagation and doCommit, so each row's store is requested in a
     * transaction of its own, separate from the other rows.
     */
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW )
    public boolean createOrStoreWearerForLtcTrans( Wearer wearer, Date deliveryDate, String transactionNumber, String bagID, String productCode) throws ServerArchipelException {
        // The bag id must be numeric; otherwise NumberFormatException is thrown, which the row
        // loop handles as a row error.
        return pdWearer.createOrStoreWearerForLtcTransaction(wearer.getCustomer().getID(), Long.parseLong(bagID), productCode, transactionNumber, deliveryDate);
    }
}
