/*
 * Releases the lockers of employments whose wearer became inactive today or earlier. It then moves
 * those employments to their locker's delivery point and clears their locker. It runs only while
 * the smart barcodes module is active, and logs how many employments it moved.
 */
package obvatia.bl.webservice.process;

import obvatia.bl.ABSModules;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.scan.IScheduledProcessProcessor;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import obvatia.spring.IABSInjectable;

import org.springframework.stereotype.Service;

/**
 * The scheduled process 174, store route changes for RFID items: with smart barcodes, quitting a
 * wearer leaves the lockers of the wearer's employments assigned (RouteOrderTransactionProcessing);
 * this process stores the change afterwards: the employments of wearers that are inactive by now
 * are delivered to the delivery point of their locker again, and the locker is released.
 */
@Service
public class ProcessStoreRouteChangesForSmartBarcodes implements IScheduledProcessProcessor, MethodObject, IABSInjectable {

	/**
	 * Shared tail of both statements: employments that still hold a locker and whose wearer's
	 * DATEINACTIVE, compared with today with the time cut off by trunc, is on or before today.
	 */
	private static final String OF_QUIT_WEARERS = " from WEAREREMPLOYMENT WE where WE.LOCKER_ID is not null and exists "
			+ "(select 1 from WEARER W where W.WEARER_ID = WE.WEARER_ID and W.DATEINACTIVE <= trunc(sysdate))";

	@Override
	public boolean validateSettings(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException {
		if (!hasModule(ABSModules.SMARTBARCODES)) {
			logFile.addMessageLine("The smart barcodes module is not active");
			return false;
		}
		return true;
	}

	@Override
	public void execute(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException {
		// Must run first, because the next statement clears LOCKER_ID and this subquery would then
		// find no lockers.
		DbUtils.update("update LOCKER set LOCKERSTATUS = 2 where LOCKER_ID in (select WE.LOCKER_ID" + OF_QUIT_WEARERS + ")");
		// Within one update the delivery point subquery still reads the old LOCKER_ID, so the
		// locker's point is taken before LOCKER_ID becomes null.
		int moved = DbUtils.update("update WEAREREMPLOYMENT E set DELIVERYPOINT_ID = (select L.DELIVERYPOINT_ID from LOCKER L "
				+ "where L.LOCKER_ID = E.LOCKER_ID), LOCKER_ID = null where E.WEAREREMPLOYMENT_ID in (select WE.WEAREREMPLOYMENT_ID"
				+ OF_QUIT_WEARERS + ")");
		logFile.addMessageLine(moved + " wearer employments released from their lockers");
	}
}
