/*
 * Completes settlement for a plant's routes, selected by plant, route number 1000, settlement
 * status 1 and a condition on today's driving date. Each route is stamped and passed to
 * SettlementAndSoilCountProcessing.completeSettlement under one logging progress listener. The
 * listener is backed by a CallbackThreadServer that runs a do-nothing listener with the injected
 * CallbackManager. A failing route is logged and skipped, so the remaining routes still run.
 */
package obvatia.bl.customer;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.billing.SettlementAndSoilCountProcessing;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.callback.CallbackManager;
import obvatia.callback.CallbackObject;
import obvatia.callback.server.CallbackThreadServer;
import obvatia.dal.billing.PDRouteControl;
import obvatia.util.ABSCalendar;
import obvatia.util.IProgressListener;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class SettleWebCatalogRoutesProcessing implements MethodObject {
	private PDRouteControl pdRouteControl;
	private CallbackManager callbackManager;

	public void runProcess(PlantProcess plantProcess) throws Exception {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("plant", 1, Long.valueOf(plantProcess.getPlant().getID()), 9);
		sc.addCondition("routenr", 1, Long.valueOf(1000L), 9);
		sc.addCondition("settlementstatus", 1, Long.valueOf(1L), 9);
		sc.addCondition("drivingDate", 6, new Date(ABSCalendar.getInstance().getTime().getTime()), 9);

		SettlementAndSoilCountProcessing settlementAndSoilCountProcessing = Main.getBean(SettlementAndSoilCountProcessing.class);
		// routecontrols of the webcatalog
		ArrayList ids = pdRouteControl.getCollectionForSettleWebCatalogRoutes(sc);
		// When the query returns null, no thread, log or progress is created.
		if (ids != null) {
			Iterator it = ids.iterator();
			long rcID = -1;

			//dummy calback object and thread to create the log file
			CallbackObject callbackObj = new CallbackObject("" + hashCode());
			// The injected callbackManager is passed to the server-side callback thread together
			// with the dummy listener.
			CallbackThreadServer callbackThreadServer = new CallbackThreadServer(new MyDummyProgressListener(), callbackObj, false, callbackManager);
			callbackThreadServer.start();

			ProxyCallbackProgressListenerWithLogger proxyPL = new ProxyCallbackProgressListenerWithLogger(
					callbackObj, plantProcess.getAbsLogProcessJob(), "CompleteSettlement", true);
			proxyPL.startProcess();

			while (it.hasNext()) {
				rcID = (Long) it.next();
				// This try/catch surrounds a single route. Example: with three IDs where the
				// second throws, the first and third are still settled and the error text for the
				// second is logged.
				try {
					pdRouteControl.stampCompleteSettlement(List.of(rcID), -1, 3);
					settlementAndSoilCountProcessing.completeSettlement(proxyPL, rcID);
				} catch (Exception e) {
					proxyPL.setMessage("Error: " + e.getMessage());
				}
			}
			// Reached after every route has been tried, because per-route exceptions never leave
			// the loop.
			proxyPL.endProcess(ServerSessionMgr.getCurrentSession());
		}
	}

	/**
	 * Listener that ignores every call and reports not started, not ended, not cancelled and no
	 * callback object. In this class it only serves as the listener handed to the
	 * CallbackThreadServer.
	 */
	public static class MyDummyProgressListener implements IProgressListener {
        public void startProcess() {
			//Do Nothing
        }

        public void endProcess() {
			//Do Nothing
        }

        public void setNoOfUnitsBar(int noOfUnits) {
			//Do Nothing
        }

        public void setNoOfSubunitsBar(int noOfSubunits) {
			//Do Nothing
        }

        public boolean isProcessCancelled() {
			//Do Nothing
            return false;
        }

        public boolean isProcessStarted() {
			//Do Nothing
            return false;
        }

        public boolean isProcessEnded() {
			//Do Nothing
            return false;
        }

        public void setCurrentNoOfUnitsBar(int noOfUnits) {
			//Do Nothing
        }

        public void setCurrentNoOfSubunitsBar(int noOfSubunits) {
			//Do Nothing
        }

        public void appendMessagesToWindow(ArrayList messages) {
			//Do Nothing
        }

        public void setProcessedObjects(List processedObjects) {
			//Do Nothing
        }

		public void setCallbackObject(CallbackObject callbackObject) {
			//Do Nothing
		}

		public CallbackObject getCallbackObject() {
			//Do Nothing
			return null;
		}
    }
}
