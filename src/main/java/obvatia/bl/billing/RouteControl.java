/*
 * Holds one route control: the route, plant, truck and driver it runs with, its dates and times,
 * an int status code for each stage, the print flags, and two parallel groups of totals, one
 * Charge and one Cod. The getters and setters store values as given, without checks or sums, so
 * the caller must fill every total. Only hasSalesNote reaches outside the object, asking the
 * PDRouteControl bean about this control's ID. Review and finalization data live in a separate
 * RouteControlExtraInfo reached through a field.
 */
package obvatia.bl.billing;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Day;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Truck;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dto.DTONumber;
import obvatia.exceptions.ServerArchipelException;

/**
 * One run of a route on a driving date: its packing, soil count, settlement and invoicing states and its cash totals.
 */
public class RouteControl extends PersistentObject {

	/**
	 * Null until set; no setter derives it from the route or the date.
	 */
	private String code;
	/**
	 * A java.sql.Date with no time part; the times of the run are kept in startTime and
	 * returnTime.
	 */
	private Date drivingDate;
	/**
	 * Kept apart from drivingDate, so the two can hold different days; nothing here copies one
	 * into the other.
	 */
	private Date originalDrivingDate;
	private Date returnDate;
	private Time returnTime;
	private Time startTime;
	/**
	 * Null until set. bulkPutUpRouteCompleted is a separate flag that starts false and is not
	 * derived from this timestamp.
	 */
	private Timestamp bulkPutUpFirstTimestamp;
	private boolean bulkPutUpRouteCompleted;
	/**
	 * A time with no day; packingDay is a separate field.
	 */
	private Time packingDeadline;
	private Day packingDay;
	private Route route;
	private Plant plant;
	/**
	 * Kept next to plant as a separate field; setting one never changes the other.
	 */
	private DTONumber DTOPlant;
	private Truck truck;
	private Employee driver;
	/**
	 * Null until set, and nothing here checks that its ID matches this control's.
	 */
	private RouteControlExtraInfo routeControlExtraInfo;
	/**
	 * The status codes are plain ints with no constants or range checks in this class; each starts
	 * at 0.
	 */
	private int packingstatus;
	private int soilcountstatus;
	private int settlementstatus;
	private int invoicesGenStatus;
	private int pocketPCStatus;
	/**
	 * Both print flags start false and change only through their setters.
	 */
	private boolean routeListPrinted;
	private boolean soilTicketPrinted;
	/**
	 * Every amount is a double that starts at 0. No setter adds to a total or checks its sign, so
	 * the caller sets each total in full.
	 */
	private double overageAmount;
	private double voucherAmount;
	private double totalCashCollected;
	private double totalChargeCollections;
	private double totalChargeMinusAdj;
	private double totalChargePayThisAmnt;
	private double totalChargePlusAdj;
	private double totalChargePreBilled;
	private double totalChargeUndelivered;
	/**
	 * The Cod group has Delayed where the Charge group has Collections; the other five totals pair
	 * up by name.
	 */
	private double totalCodDelayed;
	private double totalCodMinusAdj;
	private double totalCodPayThisAmnt;
	private double totalCodPlusAdj;
	private double totalCodPreBilled;
	private double totalCodUndelivered;
	private String loadingDock;
	private boolean dnNotLinked;

	public RouteControl() {
	}

	/**
	 * Passes a long ID to PersistentObject for a control that already exists.
	 */
	public RouteControl(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public Date getDrivingDate() {
		return drivingDate;
	}

	public void setDrivingDate(Date drivingDate) {
		this.drivingDate = drivingDate;
	}

	public Date getOriginalDrivingDate() {
		return originalDrivingDate;
	}

	public void setOriginalDrivingDate(Date originalDrivingDate) {
		this.originalDrivingDate = originalDrivingDate;
	}

	public Date getReturnDate() {
		return returnDate;
	}

	public void setReturnDate(Date returnDate) {
		this.returnDate = returnDate;
	}

	public Time getReturnTime() {
		return returnTime;
	}

	public void setReturnTime(Time returnTime) {
		this.returnTime = returnTime;
	}

	public Time getStartTime() {
		return startTime;
	}

	public void setStartTime(Time startTime) {
		this.startTime = startTime;
	}

	public Timestamp getBulkPutUpFirstTimestamp() {
		return bulkPutUpFirstTimestamp;
	}

	public void setBulkPutUpFirstTimestamp(Timestamp bulkPutUpFirstTimestamp) {
		this.bulkPutUpFirstTimestamp = bulkPutUpFirstTimestamp;
	}

	public boolean isBulkPutUpRouteCompleted() {
		return bulkPutUpRouteCompleted;
	}

	public void setBulkPutUpRouteCompleted(boolean bulkPutUpRouteCompleted) {
		this.bulkPutUpRouteCompleted = bulkPutUpRouteCompleted;
	}

	public Time getPackingDeadline() {
		return packingDeadline;
	}

	public void setPackingDeadline(Time packingDeadline) {
		this.packingDeadline = packingDeadline;
	}

	public Day getPackingDay() {
		return packingDay;
	}

	public void setPackingDay(Day packingDay) {
		this.packingDay = packingDay;
	}

	public Route getRoute() {
		return route;
	}

	public void setRoute(Route route) {
		this.route = route;
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public DTONumber getDTOPlant() {
		return DTOPlant;
	}

	public void setDTOPlant(DTONumber DTOPlant) {
		this.DTOPlant = DTOPlant;
	}

	public Truck getTruck() {
		return truck;
	}

	public void setTruck(Truck truck) {
		this.truck = truck;
	}

	public Employee getDriver() {
		return driver;
	}

	public void setDriver(Employee driver) {
		this.driver = driver;
	}

	public RouteControlExtraInfo getRouteControlExtraInfo() {
		return routeControlExtraInfo;
	}

	public void setRouteControlExtraInfo(RouteControlExtraInfo routeControlExtraInfo) {
		this.routeControlExtraInfo = routeControlExtraInfo;
	}

	public int getPackingstatus() {
		return packingstatus;
	}

	public void setPackingstatus(int packingstatus) {
		this.packingstatus = packingstatus;
	}

	public int getSoilcountstatus() {
		return soilcountstatus;
	}

	public void setSoilcountstatus(int soilcountstatus) {
		this.soilcountstatus = soilcountstatus;
	}

	public int getSettlementstatus() {
		return settlementstatus;
	}

	public void setSettlementstatus(int settlementstatus) {
		this.settlementstatus = settlementstatus;
	}

	public int getInvoicesGenStatus() {
		return invoicesGenStatus;
	}

	public void setInvoicesGenStatus(int invoicesGenStatus) {
		this.invoicesGenStatus = invoicesGenStatus;
	}

	public int getPocketPCStatus() {
		return pocketPCStatus;
	}

	public void setPocketPCStatus(int pocketPCStatus) {
		this.pocketPCStatus = pocketPCStatus;
	}

	public boolean isRouteListPrinted() {
		return routeListPrinted;
	}

	public void setRouteListPrinted(boolean routeListPrinted) {
		this.routeListPrinted = routeListPrinted;
	}

	public boolean isSoilTicketPrinted() {
		return soilTicketPrinted;
	}

	public void setSoilTicketPrinted(boolean soilTicketPrinted) {
		this.soilTicketPrinted = soilTicketPrinted;
	}

	public double getOverageAmount() {
		return overageAmount;
	}

	public void setOverageAmount(double overageAmount) {
		this.overageAmount = overageAmount;
	}

	public double getVoucherAmount() {
		return voucherAmount;
	}

	public void setVoucherAmount(double voucherAmount) {
		this.voucherAmount = voucherAmount;
	}

	public double getTotalCashCollected() {
		return totalCashCollected;
	}

	public void setTotalCashCollected(double totalCashCollected) {
		this.totalCashCollected = totalCashCollected;
	}

	public double getTotalChargeCollections() {
		return totalChargeCollections;
	}

	public void setTotalChargeCollections(double totalChargeCollections) {
		this.totalChargeCollections = totalChargeCollections;
	}

	public double getTotalChargeMinusAdj() {
		return totalChargeMinusAdj;
	}

	public void setTotalChargeMinusAdj(double totalChargeMinusAdj) {
		this.totalChargeMinusAdj = totalChargeMinusAdj;
	}

	public double getTotalChargePayThisAmnt() {
		return totalChargePayThisAmnt;
	}

	public void setTotalChargePayThisAmnt(double totalChargePayThisAmnt) {
		this.totalChargePayThisAmnt = totalChargePayThisAmnt;
	}

	public double getTotalChargePlusAdj() {
		return totalChargePlusAdj;
	}

	public void setTotalChargePlusAdj(double totalChargePlusAdj) {
		this.totalChargePlusAdj = totalChargePlusAdj;
	}

	public double getTotalChargePreBilled() {
		return totalChargePreBilled;
	}

	public void setTotalChargePreBilled(double totalChargePreBilled) {
		this.totalChargePreBilled = totalChargePreBilled;
	}

	public double getTotalChargeUndelivered() {
		return totalChargeUndelivered;
	}

	public void setTotalChargeUndelivered(double totalChargeUndelivered) {
		this.totalChargeUndelivered = totalChargeUndelivered;
	}

	public double getTotalCodDelayed() {
		return totalCodDelayed;
	}

	public void setTotalCodDelayed(double totalCodDelayed) {
		this.totalCodDelayed = totalCodDelayed;
	}

	public double getTotalCodMinusAdj() {
		return totalCodMinusAdj;
	}

	public void setTotalCodMinusAdj(double totalCodMinusAdj) {
		this.totalCodMinusAdj = totalCodMinusAdj;
	}

	public double getTotalCodPayThisAmnt() {
		return totalCodPayThisAmnt;
	}

	public void setTotalCodPayThisAmnt(double totalCodPayThisAmnt) {
		this.totalCodPayThisAmnt = totalCodPayThisAmnt;
	}

	public double getTotalCodPlusAdj() {
		return totalCodPlusAdj;
	}

	public void setTotalCodPlusAdj(double totalCodPlusAdj) {
		this.totalCodPlusAdj = totalCodPlusAdj;
	}

	public double getTotalCodPreBilled() {
		return totalCodPreBilled;
	}

	public void setTotalCodPreBilled(double totalCodPreBilled) {
		this.totalCodPreBilled = totalCodPreBilled;
	}

	public double getTotalCodUndelivered() {
		return totalCodUndelivered;
	}

	public void setTotalCodUndelivered(double totalCodUndelivered) {
		this.totalCodUndelivered = totalCodUndelivered;
	}

	/**
	 * An int argument such as new RouteControl(5) binds to this constructor rather than to the
	 * long one; both hand the ID to PersistentObject.
	 */
	public RouteControl(int id) {
		super(id);
	}

	public String getLoadingDock() {
		return loadingDock;
	}

	public void setLoadingDock(String loadingDock) {
		this.loadingDock = loadingDock;
	}

	public boolean isDnNotLinked() {
		return dnNotLinked;
	}

	public void setDnNotLinked(boolean dnNotLinked) {
		this.dnNotLinked = dnNotLinked;
	}

	/** Whether a sales order delivery note of the customer is on this route control. */
	public boolean hasSalesNote(long customerID) throws ServerArchipelException {
		// The answer is keyed on getID, so the control needs its ID before this is called. The
		// bean is looked up again on each call and nothing is cached.
		return Main.getBean(PDRouteControl.class).hasSalesNote(getID(), customerID);
	}
}
