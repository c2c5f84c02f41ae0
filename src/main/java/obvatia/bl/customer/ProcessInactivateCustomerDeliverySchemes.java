/*
 * Writes a scheduled-process log of the delivery-scheme rows for inactive customers of one plant.
 * run opens the log file for the plant process and writes a header, then fetches the rows through
 * PDCustomerDeliveryScheme. Each customer gets a heading, each row gets one detail line, and a
 * trailer records how many lines counted. On failure an error line is written and the exception is
 * rethrown, and the log is ended in finally.
 */
package obvatia.bl.customer;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.dal.customer.PDCustomerDeliveryScheme;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class ProcessInactivateCustomerDeliverySchemes implements MethodObject{
	/**
	 * Formatter shared by the header and trailer for their timestamps: day-month-year, then
	 * 24-hour time.
	 */
	private final SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

	private PDCustomerDeliveryScheme pdCustomerDeliveryScheme;

	public void run(PlantProcess plantProcess)throws Exception{
		ABSResourceBundle res = ABSResourceBundle.getBundle("ProcessInactivateCDS_Res");
		ScheduledProcessLogFile log = null;
		try{
			// -1 is what the log file receives when the plant process has no job record.
			long absLogProcessJobID = -1;
			AbsLogProcessJob absLogProcessJob = plantProcess.getAbsLogProcessJob();
			if (absLogProcessJob != null){
				absLogProcessJobID = absLogProcessJob.getID(); 
			}
			log = new ScheduledProcessLogFile(
					plantProcess.getProcess().getLogFileName(), 
					ABSStringUtils.getTimestampToString(plantProcess.getLastRun()), 
					"", 
					0, 
					absLogProcessJobID,
					ScheduledProcessLogFile.getSettingLogDestination(plantProcess.getPlant()), 
					null);

			log.addMessageLinePlusNewLine("");
			logHeader(log, res);
			long linesOk = 0;
			
			
			// Each Customer row carries the logged text in getExtraname1, a weekday number in
			// getCustInterfaceID, and the value compared as prevDeliverySchemeID in
			// getContractWeeksLeft.
			List<Customer> allCustomers = deleteDeliverySchemeForInactivateCustomers(plantProcess); 
			
			if(allCustomers != null && !allCustomers.isEmpty()){

				Iterator<Customer> it = allCustomers.iterator();
				Customer cust = null;
				long prevCustID = -1;
				long prevDeliverySchemeID = -1;
				
				// Rows must arrive grouped by customer, because a heading is written whenever the
				// ID differs from the previous row. Example: (7,3),(7,3),(7,4),(8,4) gives two
				// headings and four detail lines, with linesOk ending at 3.
				while(it.hasNext()){
					cust = it.next();
					if(prevCustID != cust.getID()){
						log.addMessageLinePlusNewLine(res.getString("msgCustomerNumber")+":\t"+cust.getNumber()+"\t"+res.getString("msgCustomerName")+":\t"+cust.getName());
						log.addMessageLinePlusNewLine(res.getString("msgInactivateCDS")+":");
						linesOk++;
					}
					else if(cust.getContractWeeksLeft() != prevDeliverySchemeID)
					{
						linesOk++;
					}
					log.addMessageLinePlusNewLine(cust.getExtraname1()+"\t"+ABSDateUtils.getDayOfTheWeek((int)cust.getCustInterfaceID()));

					prevCustID = cust.getID();
					prevDeliverySchemeID = cust.getContractWeeksLeft();
				}
			}
			
			logTrailer(log, res, linesOk);
		}
		catch (Exception e) {
			// The error line is added before rethrowing, and the finally block still ends the log.
			log.addMessageLinePlusNewLine(res.getString("msgError"));
			throw e;
		}
		finally{
			// A failure while ending the log is only logged, so it does not replace an exception
			// that is already propagating.
			try {
				if (log != null) {
					log.end();
				}
			}
			catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}
		}
	}


	/*
	 * Retrieve the delivery days of inactive customers for the log
	 * 
	 */

	public List<Customer> deleteDeliverySchemeForInactivateCustomers(PlantProcess plantProcess)throws ServerArchipelException{
		// Despite the method name, this only queries. It passes the plant ID and the plant's
		// DELIVERYDAYS_US boolean setting, and returns the rows that run logs.
		return pdCustomerDeliveryScheme.getCustomerDeliveryDaysForLogForProcessInactivateCustDS(plantProcess.getPlant().getID(), getBooleanSettingValue(plantProcess.getPlant(), "DELIVERYDAYS_US"));
	}


	/*
	 * Log methods
	 * 
	 */
	public void logHeader(ScheduledProcessLogFile log, ABSResourceBundle res)throws Exception{
		// A fresh timestamp is taken here and again in logTrailer, so the log shows the start and
		// end times of the run.
		Date currentDate = new Date(ABSCalendar.getInstance().getTime().getTime());
		log.addMessageLinePlusNewLine(res.getString("msgProcess"));
		log.addMessageLinePlusNewLine(res.getString("msgStartDateTime")+":\t"+sdf.format(currentDate));
		log.addMessageLinePlusNewLine(res.getString("msgUser")+":\t"+getCurrentSystemUser().getName());
		log.addMessageLinePlusNewLine("");
	}


	public void logTrailer(ScheduledProcessLogFile log, ABSResourceBundle res, long linesOk)throws Exception{
		Date currentDate = new Date(ABSCalendar.getInstance().getTime().getTime());
		log.addMessageLinePlusNewLine("-------------------------------------------------------------------------------------------------------------------");
		log.addMessageLinePlusNewLine(res.getString("msgOkLines") + "\t" + linesOk);
		log.addMessageLinePlusNewLine(res.getString("msgEndDateTime")+":\t"+sdf.format(currentDate));
		log.addMessageLinePlusNewLine("");

	}
}
