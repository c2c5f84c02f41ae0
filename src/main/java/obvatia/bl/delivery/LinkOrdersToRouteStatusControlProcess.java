/*
 * Links work orders to the stops of selected route status controls and reports each step to a
 * progress listener and optionally a log writer. The public entry wraps the caller's callback in a
 * logging progress proxy, then the worker prints a header with the selection, loads the stops for
 * the given IDs and, for each stop, finds matching orders and stores them with that stop's route
 * control, route and stop number. Every message goes through showMessage, which routes it to the
 * proxy and to the writer when either is present.
 */
package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.bl.billing.Stop;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.billing.PDStop;
import obvatia.dal.garment.PDWorkOrder;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;

import java.io.FileWriter;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope makes the container build a new instance per lookup, so each one captures the
 * session that is current at its construction.
 */
@Service
@Scope("prototype")
public class LinkOrdersToRouteStatusControlProcess implements MethodObject {
	
	/**
	 * Passed to the logging progress proxy as the prefix of its log file name.
	 */
	private static final String LOG_FILE_NAME_PREFIX = "LinkOrdersToRouteStatusControl";
	private ABSResourceBundle res;
	
	/**
	 * Read once when the instance is created; the constructor uses it to pick the message language
	 * and the run uses it for the user name and for ending the progress.
	 */
	private Session session = ServerSessionMgr.getCurrentSession();
	
	private PDStop pdStop;
	
	private PDWorkOrder pdWorkOrder;

	public LinkOrdersToRouteStatusControlProcess() throws ServerArchipelException{
		
		 // Message texts come from this bundle in the locale of the session's current language, so
		 // every res.getString call below is localized.
		 this.res = ABSResourceBundle.getBundle("LinkOrdersToRouteStatusControlProcess_Res", ABSStringUtils.getLocale(session.getCurrentLanguage().getCode()));
		
	}

	/**
	 * Without a callback the run goes on with no progress or messages shown; any exception is
	 * passed to ExceptionHandlerServer instead of reaching the caller, and the proxy is ended in
	 * finally even after a failure.
	 */
	public void startProcess(CallbackObject pl, List<Long> routeStatusControlIDs, String dialogCode) throws ServerArchipelException {
		
	       FileWriter logProcessing = null;
	       ProxyCallbackProgressListenerWithLogger proxyPL = null;
			try {
				if (pl != null) {
					proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode,LOG_FILE_NAME_PREFIX,session, true);
					proxyPL.startProcess();
				} else {
					proxyPL = null;
				}

				this.startProcess(proxyPL, logProcessing, routeStatusControlIDs);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			} finally {
				if (proxyPL != null)
					proxyPL.endProcess(session);
			}

	}
	
	/**
	 * Writes the title, start time, user and the selected IDs as a comma-separated list wrapped
	 * over several lines.
	 */
	private void writeSelectionInfo(ProxyCallbackProgressListener proxyPL, FileWriter logProcessing, List<Long> routeStatusControlIDs) {
		showMessage(logProcessing, proxyPL, res.getString("msgProcessTitle"));
		showMessage(logProcessing, proxyPL, " ");
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy'_'HH:mm:ss");
		showMessage(logProcessing, proxyPL, res.getString("msgStartDateTime") + " " + sdf.format(Timestamp.valueOf(LocalDateTime.now())));
		showMessage(logProcessing, proxyPL, res.getString("msgUser") + " " + session.getSysUserProfile().getName());
		showMessage(logProcessing, proxyPL, " ");
		showMessage(logProcessing, proxyPL, res.getString("msgSelectedRoutes"));
		if (routeStatusControlIDs != null && !routeStatusControlIDs.isEmpty()) {
			StringBuilder line = new StringBuilder("");
			List lines = new ArrayList();
			Iterator<Long> itRoute = routeStatusControlIDs.iterator();
			// split the selected IDs into lines of about 80 characters
			while (itRoute.hasNext()) {
				line = new StringBuilder("");
				// Entries are appended while the line is under 80 characters, so a line can run
				// past 80 by one entry; each entry ends with a comma and a space.
				while (line.length() < 80 && itRoute.hasNext()) {
					ABSStringUtils.concatenateStringsToStringBuilder(line, new String[]{String.valueOf(itRoute.next().longValue()), ",", " "});
				}
				lines.add(line);
			}
			itRoute = null;
			for (int i = 0; i < lines.size(); i++) {
				line = (StringBuilder) lines.get(i);
				line = new StringBuilder(line.toString().trim());
				// drop the trailing comma of the last line
				if (i == (lines.size() - 1)) line.setLength(line.length() - 1);
				showMessage(logProcessing, proxyPL, line.toString());
			}
		}
		showMessage(logProcessing, proxyPL, " ");
	}

	/**
	 * The main bar counts stops and the sub bar counts the orders of the current stop; the stop
	 * and order lists are emptied through their iterators as each item is done.
	 */
	public void startProcess(ProxyCallbackProgressListenerWithLogger proxyPL, FileWriter logProcessing, List<Long> routeStatusControlIDs) throws Exception {
		
		 this.writeSelectionInfo(proxyPL, logProcessing, routeStatusControlIDs);
		 
		 List stops = this.pdStop.getStopsForLinkOrdersToRouteControl(routeStatusControlIDs);
		 SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
		 String order = null;
		 
		if (stops != null && !stops.isEmpty()) {
			if (proxyPL != null) proxyPL.setNoOfUnitsBar(stops.size());
			Stop stop = null;
			Stop stopToProcess = null;
			List orders = null;
			Iterator ordersIt = null;
			WorkOrder wo = null;
			long prevRscId = -1;
			Iterator stopIt = stops.iterator();
			while(stopIt.hasNext()) {
				stop = (Stop) stopIt.next();
				// A route heading is printed whenever the route control differs from the previous
				// stop's, so consecutive stops of one route control share one heading.
				if (stop.getRouteControl().getID() != prevRscId) {
					showMessage(logProcessing, proxyPL, " ");
					showMessage(logProcessing, proxyPL, res.getString("msgDrivingDate") + " " + sdf.format(stop.getRouteControl().getDrivingDate()) + " " + res.getString("msgRoute") + " " + stop.getRouteControl().getRoute().getRouteNumber() + " " + stop.getRouteControl().getRoute().getDescription()); 
					prevRscId = stop.getRouteControl().getID();
				}
				// a moved stop takes its orders from the stop it was moved from
				if (stop.getStatus() == 3) {
					stopToProcess = this.pdStop.getMoveOutStopForLinkOrdersToRouteStatusControl(stop.getID());
					// With no source stop the current stop is reported as an error and skipped,
					// and neither the stop's removal nor the bar step below runs for it.
					if (stopToProcess == null) {
						showMessage(logProcessing, proxyPL, "\t" + res.getString("msgStop") + " " + stop.getStopNumber() + " " + res.getString("msgCustomer") + " " + stop.getCustomer().getNumber() + " " + stop.getCustomer().getName() + "\r\n\t" + res.getString("msgNoMovedStopFound"), true);
						continue;
					} else {
						showMessage(logProcessing, proxyPL, "\t" + res.getString("msgStop") + " " + stop.getStopNumber() + " " + res.getString("msgCustomer") + " " + stop.getCustomer().getNumber() + " " + stop.getCustomer().getName() + "\r\n\t" + "(" + res.getString("movedInFrom") + " " + res.getString("msgDrivingDate") + " " + sdf.format(stopToProcess.getRouteControl().getDrivingDate()) + " " + res.getString("msgRoute") + " " + stopToProcess.getRouteControl().getRoute().getRouteNumber() + " " + res.getString("msgStop") + " " + stopToProcess.getStopNumber() + ")");
					}
				} else {
					stopToProcess = stop;
					showMessage(logProcessing, proxyPL, "\t" + res.getString("msgStop") + " " + stop.getStopNumber() + " " + res.getString("msgCustomer") + " " + stop.getCustomer().getNumber() + " " + stop.getCustomer().getName());
				}
				// -1 is passed when the stop has no delivery point.
				long delPointID = -1;
				if (stop.getDeliveryPoint() != null) {
					delPointID = stop.getDeliveryPoint().getID();
				}
				// Customer and delivery point come from the current stop, but route and driving
				// date come from stopToProcess, which for a moved stop is the stop it was moved
				// from.
				orders = this.pdWorkOrder.getAllOrdersToLinkToRouteStatusControl(stop.getCustomer().getID(), delPointID, stopToProcess.getRouteControl().getRoute().getID(), stopToProcess.getRouteControl().getDrivingDate());
				if (orders != null && !orders.isEmpty()) {
					if (proxyPL != null) proxyPL.setNoOfSubunitsBar(orders.size());
					ordersIt = orders.iterator();
					while(ordersIt.hasNext()) {
						wo = (WorkOrder) ordersIt.next();
						// Orders are always attached to the current stop and its route control,
						// even when they were found through the source stop.
						wo.setRouteControl(stop.getRouteControl());
						wo.setStop(stop);
						wo.setStopNumber(stop.getStopNumber());
						wo.setRoute(stop.getRouteControl().getRoute());
						wo.setRouteStop(stop.getRouteStop());
						order = "";
						// Origins 6, 10 and 11 get a label for the message; any other origin
						// leaves the label empty.
						switch (wo.getOrigin()) {
						case 6:
							order = res.getString("msgSalesNote");
							break;
						case 10:
							order = res.getString("msgMountingOrder");
							break;
						case 11:
							order = res.getString("msgDismountingOrder");
							break;
						default:
							break;
						}
						// A failed store is logged, reported with the exception text when it has
						// one, and does not stop the remaining orders or stops.
						try {
							this.pdWorkOrder.store(wo);
							showMessage(logProcessing, proxyPL, "\t\t" + order + " " + wo.getWorkOrderNumber() + " " + res.getString("msgWasLinkedTo") + " " + res.getString("msgRoute2") + " " + wo.getRoute().getRouteNumber() + res.getString("msgStop2") + " " + wo.getStopNumber().intValue());
						} catch (Exception e) {
							ExceptionHandlerServer.handleWithLogOnly(e, "");
							showMessage(logProcessing, proxyPL, "\t\t" + res.getString("msgCouldNotLink") + " " + order + " " + wo.getWorkOrderNumber() + " " + res.getString("msgRoute2") + " " + wo.getRoute().getRouteNumber() + res.getString("msgStop2") + " " + wo.getStopNumber().intValue());
							if (e != null && e.getMessage() != null && !"".equals(e.getMessage().trim())) {
								showMessage(logProcessing, proxyPL, "\t\t" + e.getMessage(), true);
							}
						}
						ordersIt.remove();
						if (proxyPL != null) proxyPL.incrementSubUnitsBar();
					}
				} else {
					showMessage(logProcessing, proxyPL, "\t\t" + res.getString("msgNoOrdersFoundForStop"));
				}
				stopIt.remove();
				if (proxyPL != null) proxyPL.incrementBar();
			}
			// One more bar step is made after all stops have been handled.
			if (proxyPL != null) proxyPL.incrementBar();
		} else {
			// With no stops the bar is set to one unit and stepped once so the progress ends
			// complete.
			showMessage(logProcessing, proxyPL, "\t" + res.getString("msgStopsFound"));
			if (proxyPL != null) {
				proxyPL.setNoOfUnitsBar(1);
				proxyPL.incrementBar();
			}
		}
	}
	
	private void showMessage(FileWriter fw, ProxyCallbackProgressListener proxyPL, String message) {
		this.showMessage(fw, proxyPL, message, false);
	}
	
	/**
	 * Errors go to the proxy's error channel and other messages to its normal one; a write failure
	 * on the log writer is logged and not rethrown, so reporting never ends the run.
	 */
	private void showMessage(FileWriter fw, ProxyCallbackProgressListener proxyPL, String message, boolean isError) {
		if (proxyPL != null) {
			if (isError)
				proxyPL.setErrorMessage(message);
			else
				proxyPL.setMessage(message);
		}
		
		if (fw != null) {
			try {
				addToLog(fw, message);
			} catch (IOException ex) {
		    	ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_to"));
			}
		}
	}

	private static void addToLog(FileWriter fw, String message) throws IOException {
		// Each message becomes one CRLF-terminated line in the log.
		fw.write(message + "\r\n");
	}
}
