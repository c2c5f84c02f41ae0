/*
 * Completes settlement for a plant's routes, selected by plant, route number 9000, settlement
 * status 1 and a condition on today's driving date. Each selected route is stamped and then passed
 * to SettlementAndSoilCountProcessing.completeSettlement, all under one logging progress listener.
 * A do-nothing listener on a started CallbackThread backs the callback object that the logger
 * needs. The first failure stops the loop, is written to the log and is rethrown, and the progress
 * is ended in finally.
 */
package obvatia.bl.customer;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.billing.SettlementAndSoilCountProcessing;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.callback.CallbackObject;
import obvatia.callback.CallbackThread;
import obvatia.dal.billing.PDRouteControl;
import obvatia.util.ABSCalendar;
import obvatia.util.IProgressListener;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class SettleSubcontractorRoutesProcessing implements MethodObject {
	private PDRouteControl pdRouteControl;

	public void runProcess(PlantProcess plantProcess) throws Exception {

		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("plant", 1, Long.valueOf(plantProcess.getPlant().getID()), 9);
		sc.addCondition("routenr", 1, Long.valueOf(9000L), 9);
		sc.addCondition("settlementstatus", 1, Long.valueOf(1L), 9);
		sc.addCondition("drivingDate", 6, new Date(ABSCalendar.getInstance().getTime().getTime()), 9);

		// A null result returns before any thread or log is created. An empty list still starts
		// both and writes a start and an end.
		List<Long> routeIdList = pdRouteControl.getCollectionForSettleWebCatalogRoutes(sc);
		if(routeIdList == null){
            return;
        }

		//dummy calback object and thread to create the log file
		CallbackObject callbackObj = new CallbackObject("" + hashCode());
		CallbackThread callbackThread = new CallbackThread(new MyDummyProgressListener(), callbackObj);
		callbackThread.start();

		ProxyCallbackProgressListenerWithLogger proxyPL = new ProxyCallbackProgressListenerWithLogger(
				callbackObj, plantProcess.getAbsLogProcessJob(), "CompleteSettlement", true);
		proxyPL.startProcess();
		// The settlement bean is looked up from Main once per run and shared by every route.
		final SettlementAndSoilCountProcessing settlementAndSoilCountProcessing = Main.getBean(SettlementAndSoilCountProcessing.class);
		try {
			for (Long rcID : routeIdList) {
				// Each route is stamped on its own with -1 and 3 just before its settlement,
				// wrapped in a one-element list.
				pdRouteControl.stampCompleteSettlement(Collections.singletonList(rcID), -1, 3);
				settlementAndSoilCountProcessing.completeSettlement(proxyPL, rcID);
			}
		} catch (Exception e) {
			proxyPL.setMessage("Error: " + e.getMessage());
			throw e;
		} finally {
			proxyPL.endProcess(ServerSessionMgr.getCurrentSession());
		}
	}

    /**
     * Listener that ignores every call and reports not started, not ended, not cancelled and no
     * callback object. In this class it only serves as the listener handed to the CallbackThread.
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

		public void setCallbackObject(CallbackObject co) {
			//Do Nothing
		}

		public CallbackObject getCallbackObject() {
			//Do Nothing
			return null;
		}

    }
}
