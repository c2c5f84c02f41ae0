/*
 * Holds the five values that describe one stop move. All five are supplied together through the
 * only constructor and can be changed afterwards through setters. No value is checked, so null
 * dates, a null route control and zero location IDs are stored as given.
 */
package obvatia.bl.delivery;

import obvatia.bl.billing.RouteControl;

import java.sql.Date;

/**
 * Class used to store information about one stop move.
 */
public class DTOMoveStop {

	private Date 			 originalRCDrivingDate;
	private Date 			 destinationDate;
	private RouteControl 	 destinationRouteControl;
	private long			 sourceStockroomLocID;
	private long			 targetStockroomLocID;
	
	/**
	 * Being the only constructor, it makes every instance start with all five values.
	 * destinationDate goes through its setter and the others are assigned directly, which gives
	 * the same result because the setter only assigns.
	 */
	public DTOMoveStop(Date originalRCDrivingDate, Date destinationDate, RouteControl destinationRouteControl, long sourceStockroomLocID, long targetStockroomLocID) {
		this.originalRCDrivingDate = originalRCDrivingDate;
		setDestinationDate(destinationDate);
		this.sourceStockroomLocID = sourceStockroomLocID;
		this.targetStockroomLocID = targetStockroomLocID;
		
		this.destinationRouteControl = destinationRouteControl;
	}
	public Date getOriginalRCDrivingDate() {
		return originalRCDrivingDate;
	}
	public void setOriginalRCDrivingDate(Date originalRCDrivingDate) {
		this.originalRCDrivingDate = originalRCDrivingDate;
	}
	public long getSourceStockroomLocID() {
		return sourceStockroomLocID;
	}
	public void setSourceStockroomLocID(long sourceStockroomLocID) {
		this.sourceStockroomLocID = sourceStockroomLocID;
	}
	public long getTargetStockroomLocID() {
		return targetStockroomLocID;
	}
	public void setTargetStockroomLocID(long targetStockroomLocID) {
		this.targetStockroomLocID = targetStockroomLocID;
	}
	public Date getDestinationDate() {
		return destinationDate;
	}
	public void setDestinationDate(Date destinationDate) {
		this.destinationDate = destinationDate;
	}
	public RouteControl getDestinationRouteControl() {
		return destinationRouteControl;
	}
	public void setDestinationRouteControl(RouteControl destinationRouteControl) {
		this.destinationRouteControl = destinationRouteControl;
	}





}
