/*
 * Writes the selected soil tickets as comma-separated quoted lines into a file in the plant's
 * print-jobs folder, then sends that file to printing. printSoilTicket loads each ticket with its
 * route control, route and customer through the PD* fields, and sorts the tickets with
 * ComparatorSoilTickets. For each ticket it works out a copy count, either from the ticket itself
 * or from its route stop, and writes the getLine output once per copy. Finally it renames the
 * temporary ".~~~" file to ".TXT" and calls PrintingEngineManager.printAsciiFile if any line was
 * written. The date format field is shared, so getLine locks it before use.
 */
package obvatia.bl.billing;

import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.Day;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.callback.CallbackObject;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDSoilTicket;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDDay;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.delivery.PDRouteStop;
import obvatia.exceptions.ExceptionHandlerBase;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSFileUtils;
import obvatia.util.ABSFolders;
import obvatia.util.ABSStringUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class PrintSoilTicketToTextFileHUE implements MethodObject {
		
	/**
	 * SimpleDateFormat is not thread-safe, so getLine formats dates only inside a synchronized
	 * block on this field.
	 */
	private final SimpleDateFormat fmt = new SimpleDateFormat("MM/dd/yyyy");

	private PDSoilTicket pdSoilTicket;
	private PDDay pdDay;
	private PDRouteControl pdRouteControl;
	private PDRoute pdRoute;
	private PDRouteStop pdRouteStop;
	private PDCustomer pdCustomer;

	public PrintSoilTicketToTextFileHUE() {
		super();
	}
	
	public void printSoilTicket(CallbackObject pl, List<Long> soilTicketIDList, String dialogCode) 
	throws ServerArchipelException {

		String ws = null;
		String fileName = "SOILTICKET";

		// The workstation code goes into the temporary file name and is passed to printing. When
		// no workstation is set, "localhost" is used.
		if (getCurrentWorkstation() == null) {
			ws = "localhost";
		} else {
			ws = getCurrentWorkstation().getCode();
		}

		// The resulting name is expected to end in ".~~~", which is later replaced with ".TXT"
		// once writing is done.
		fileName = ABSFileUtils.getReportFileNameTemp(fileName, ws);

		ProxyCallbackProgressListenerWithLogger proxyPL = null;
		
		// Without a callback there is no progress listener, and every proxyPL call below is
		// skipped.
		if (pl != null) {
			proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode, fileName, ServerSessionMgr.getCurrentSession(), true);
		}
		
		if (proxyPL != null) {
			proxyPL.startProcess();
		}

		int chset = 0;
		try {
			// A failed lookup falls back to 0, which getCharsetForSystemSetting then maps to a
			// charset name.
			chset = getIntSettingValue("EXPORTCHARSET");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting EXPORTCHARSET");
			chset = 0;
		}
		
		String charsetName = ABSStringUtils.getCharsetForSystemSetting(chset);
		Charset asciiCharset = Charset.forName(charsetName);

		// Chooses where the copy count comes from: the ticket's own copy count when true, the
		// customer's route stop when false.
		boolean splitSoilTickets = getBooleanSettingValue("SPLITSOILTICKETS");
		
		String printBatchPath = null;
		try {
			// Remains null if the setting cannot be read, and null is then what printAsciiFile
			// receives.
			printBatchPath = getStringSettingValue("PRINTBATCHPATH");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting PRINTBATCHPATH");
		}

		int reportsPrinted = 0;
		
		File dir = new File(ABSFolders.getInstance().getPrintJobsFolder(getCurrentPlant().getCode()));
		FileOutputStream fos = null;
		OutputStreamWriter osw = null;
		
		ArrayList soilTicketList = null;
		
		try {
			
			// open the file for write
			File file = new File(dir, fileName);
			// Opened with append false, so an existing file of the same name is overwritten.
			fos = new FileOutputStream(file.getAbsolutePath(), false);
			osw = new OutputStreamWriter(fos, asciiCharset);
			
			// build the list of soil tickets
			soilTicketList = new ArrayList<SoilTicket>();
			
			for (int i=0; i < soilTicketIDList.size(); i++) {
				
				long soilTicketID = soilTicketIDList.get(i);
				
				// IDs of zero or below are skipped without any message.
				if (soilTicketID > 0) {
					
					SoilTicket st = new SoilTicket(soilTicketID);
					
					try {
						pdSoilTicket.load(st);
					} 
					catch (NoDataFoundException e) {
							ExceptionHandlerServer.addToLogOnly("Soil Ticket " + soilTicketID + " Not Found");
							// A missing ticket is logged and rethrown, so the whole run stops in
							// the generic catch, and no file is renamed or printed.
							throw(e);
					}
										
					if (st.getRouteControl() != null) {
						
						pdRouteControl.loadInfo(st.getRouteControl());
						pdRoute.loadInfo(st.getRouteControl().getRoute());
						
					}
					
					if (st.getCustomer() != null) {
						pdCustomer.loadInfo(st.getCustomer());
					}
					
					soilTicketList.add(st);
				}
			}
			
			if (proxyPL != null) {
				proxyPL.setNoOfUnitsBar(soilTicketList.size());
			}
									
			// sort the soil tickets list by RouteNumber, RouteStopNumber and SoilTicketNumber
			
			Collections.sort(soilTicketList, new ComparatorSoilTickets());
			
			// Counts every ticket visited, including those later skipped for zero copies, so the
			// final total is tickets handled, not lines written.
			int cou = 0;
					
			for(int reportNo = 0; reportNo < soilTicketList.size(); reportNo++) {
				
				SoilTicket st = (SoilTicket) soilTicketList.get(reportNo);
										
				cou ++;
				if (proxyPL != null) {
					proxyPL.setMessage("Printing Soil Ticket: " + ABSStringUtils.LeftPad(String.valueOf(st.getSoilTicketNumber()), 12, ' '));
				}
				
				int numberOfSoilTickets = 0;
				
				if (splitSoilTickets) {
					
					// number of copies as given for the soil ticket
					numberOfSoilTickets = pdSoilTicket.getNoOfCopiesToPrint(st.getID());
				}
				else { 
					
					// Load route stop for the route and customer
					RouteStop rs = null;

					// If route control or customer is missing, the count stays 0 and the ticket is
					// skipped below.
					if (st.getRouteControl() != null && st.getCustomer() != null) {
						long routeStopID = 0;
						try {
							routeStopID = 
							HelperService.getIDByCode(
									"ROUTESTOP", "ROUTESTOP_ID", "CUSTOMER_ID", st.getCustomer().getID(), 
									"ROUTE_ID", st.getRouteControl().getRoute().getID(), "STOPNUMBER", st.getRouteStopNumber());
							rs = new RouteStop(routeStopID);
							pdRouteStop.loadInfo(rs);
							
							// number of copies as given for the route stop
							numberOfSoilTickets = rs.getSoilTickets();
						}
						catch (ExhaustedResultSetException ers) {
							// print default copy even if route stop cannot be found
							numberOfSoilTickets = 1;
						}
					}
				}

				// Tickets with zero copies write nothing, but they still advance the progress bar
				// so it reaches its total.
				if (numberOfSoilTickets == 0) {
					if (proxyPL != null) {
						proxyPL.incrementBar();
					}
					continue;
				}
				
				String day_desc = "";
				// The weekday of the invoice date is described in the plant's language. day_desc
				// stays empty when either the language or its description is missing.
				Day d = new Day(ABSDateUtils.getABSDayOfWeek(st.getInvoiceDate()));
				pdDay.loadInfo(d);
				
				if(getCurrentPlant().getLanguage() != null) {
					if(d.getDescription(getCurrentPlant().getLanguage()) != null) {
						day_desc = d.getDescription(getCurrentPlant().getLanguage()).getDescription();
					}
				}

				String line = "";
								
				int soilTicketNoBag = 0;
				
				// A negative count writes nothing.
				if(numberOfSoilTickets > 0) {
				
					// Get soil ticket line
					line = getLine(st, numberOfSoilTickets, day_desc);
					
					// The same line is written once per copy, and it carries the total copy count
					// rather than a copy index. For example, three copies give three identical
					// lines whose copy field is "3".
					for (soilTicketNoBag = 1; soilTicketNoBag <= numberOfSoilTickets; soilTicketNoBag ++) {
							
						osw.write(line);						
						reportsPrinted++;						
					}
					
				}
				
				if (proxyPL != null) {
					proxyPL.incrementBar();
				}
				
			}
			
			// The streams are closed and nulled before the rename, so the file is complete and the
			// finally block does not close them again.
			if (osw != null) {
				osw.close();
				osw = null;
			}
			
			if (fos != null) {
				fos.close();
				fos = null;
			}
			
			if (proxyPL != null) {
				String msgTotal = "Total Soil Tickets printed: " + 
				ABSStringUtils.LeftPad(String.valueOf(cou), 12, ' ');
				proxyPL.setMessage(msgTotal);
			}
			
			fileName = fileName.replace(".~~~", ".TXT");
			
			File fdest = new File(dir, fileName);
			
			// rename temporary name file into definitive name file
			ABSFileUtils.renameFile(file, fdest);
			
			// reportsPrinted counts written lines, so a file with no lines is renamed but not
			// printed.
			if (reportsPrinted > 0) {
					PrintingEngineManager.printAsciiFile(ExceptionHandlerBase.getErrorLog(), printBatchPath,
							ws,
							"SOILTICKET", fileName,
							getCurrentPlant().getCode());
			}				
		} 
		catch (ProcessCancelledException pce) {
			// A cancellation is only logged; no error message is sent to the callback.
			ExceptionHandlerServer.handleWithLogOnly(pce, "Printing of Soil Tickets has been canceled by the user!");
		} 
		catch (Exception ex) {
			
			if (proxyPL != null) {
				proxyPL.setErrorMessage("Error " + ex.getMessage());
			}
			ExceptionHandlerServer.handle(ex);
		} finally {

			// Closes the streams when an exception left them open.
			try {
				if (osw != null) {
					osw.close();
				}
				if (fos != null) {
					fos.close();
				}
			} catch (Exception logex) {
				ExceptionHandlerServer.handle(logex);
			}

			if (proxyPL != null) {
				proxyPL.endProcess(ServerSessionMgr.getCurrentSession());
			}
		}
	}
	
	/**
	 * Makes a value fit inside a quoted field: null becomes "", then the text is trimmed, double
	 * quotes become spaces and commas are removed. Trimming happens first, so the input " "A, B" "
	 * comes out as " A B ", with a space at each end.
	 */
	private String formatString(String str) {
		
		String hlp = str;
		
		if (hlp == null) {
			hlp = "";
		}
		
		hlp = hlp.trim();
		hlp = hlp.replace('"', ' ');
		hlp = hlp.replace(",", "");
		
		return hlp;
	}
	
	/**
	 * Builds one CRLF-terminated line with eight fields: customer number, legal name, ticket
	 * number zero-padded to 12 digits, route stop number, route number, copy count, day
	 * description, and invoice date as MM/dd/yyyy. A missing customer or route leaves that field
	 * empty and unquoted. Only the name and the day description pass through formatString. Ticket
	 * 4711, for example, appears as "000000004711".
	 */
	private String getLine(SoilTicket st, int copyNr, String day_desc) {

		String returnValue = "";

		if(st.getCustomer() != null) {
			returnValue = returnValue + "\"" + String.valueOf(st.getCustomer().getNumber()) + "\"";
		}
		
		returnValue = returnValue + ",";
		
		if(st.getCustomer() != null && st.getCustomer().getLegalName() != null) {
			returnValue = returnValue + "\"" + formatString(st.getCustomer().getLegalName()) + "\""; 
		}
		
		returnValue = returnValue + ",";

		returnValue = returnValue + "\"" + ABSStringUtils.LeftPad(String.valueOf(st.getSoilTicketNumber()), 12, '0') + "\""; 

		returnValue = returnValue + ",";

		returnValue = returnValue + "\"" + String.valueOf(st.getRouteStopNumber()) + "\""; 
		
		returnValue = returnValue + ",";

		if (st.getRouteControl() != null && st.getRouteControl().getRoute() != null) {
			returnValue = returnValue + "\"" + String.valueOf(st.getRouteControl().getRoute().getRouteNumber()) + "\"";
		}
				
		returnValue = returnValue + ",";
		
		returnValue = returnValue + "\"" + String.valueOf(copyNr) + "\"";
		
		returnValue = returnValue + ",";

		returnValue = returnValue + "\"" + formatString(day_desc) + "\"";

		returnValue = returnValue + ",";

		String invoiceDate;
		synchronized (fmt) {
			invoiceDate = fmt.format(st.getInvoiceDate());
		}
		returnValue = returnValue + "\"" + invoiceDate + "\"";

		returnValue = returnValue + "\r\n";

		return returnValue;
	}

	/**
	 * Comparator class for sorting Soil Tickets.
	 */
	private static class ComparatorSoilTickets implements Comparator, Serializable {

		public ComparatorSoilTickets() {
			super();
		}

		@Override
		public int compare(Object obj1, Object obj2) {
			
			SoilTicket st1 = (SoilTicket) obj1;
			SoilTicket st2 = (SoilTicket) obj2;
			
			// Tickets without a route keep -1, so they sort before any route numbered 0 or above.
			int t1 = -1;
			int t2 = -1;
			
			// ordering by route number
			if (st1.getRouteControl() != null && st1.getRouteControl().getRoute() != null) {
				t1 = st1.getRouteControl().getRoute().getRouteNumber();
			}
			
			if (st2.getRouteControl() != null && st2.getRouteControl().getRoute() != null) {
				t2 = st2.getRouteControl().getRoute().getRouteNumber();
			}
			
			if (t1 != t2) {
				if (t1 < t2)
					return -1;
				return 1;
			}
			
			// ordering by route stop number
			
			t1 = st1.getRouteStopNumber();
			t2 = st2.getRouteStopNumber();
			
			if (t1 != t2) {
				if (t1 > t2)
					return -1;
				return 1;
			}
			
			// ordering by soil ticket number			
			
			if (st1.getSoilTicketNumber() == st2.getSoilTicketNumber()) {
				return 0;
			}
			
			if (st1.getSoilTicketNumber() > st2.getSoilTicketNumber()) {
				return -1;
			}
			
			return 1;
			
		}
	}
}
