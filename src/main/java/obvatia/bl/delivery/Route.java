/*
 * Describes a plant's delivery route as a persistent bean with no logic. It holds who drives and
 * manages the route, the truck, depot and loading dock, and the packing and driving days with the
 * packing deadline and start time. It also holds switches for put-up reports, bundle tags, order
 * forms and packing-department splits. RouteStop rows reference a Route both as their own route
 * and as their return route.
 */
package obvatia.bl.delivery;

import java.sql.Time;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Day;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;

public class Route extends PersistentObject {

	private Plant plant;
	private Employee driver;
	/**
	 * Packing day and driving day are separate Day references, so a route can be packed on one day
	 * and driven on another.
	 */
	private Day packingDay;
	/**
	 * The packing deadline and the start time are java.sql.Time values: a time of day with no date
	 * part.
	 */
	private Time packingDeadLine;
	private String loadingDock;
	private Truck truck;
	private Day drivingDay;
	/**
	 * Numeric route number, kept apart from the textual routeCode and the description.
	 */
	private int routeNumber;
	private String description;
	/**
	 * The per-route put-up report switch is a boolean. The per-customer and per-stop put-up report
	 * settings are ints, whose setters store any value without a range check.
	 */
	private boolean putUpReportPerRoute;
	/**
	 * An int setting that is stored unchecked, like the other int settings of this class.
	 */
	private int bundleTagsFlatw;
	private int putUpReportPerCustomer;
	private boolean spareRoute;
	private boolean houseRoute;
	private Time startTime;
	/**
	 * Only stored and returned; this class does no arithmetic with it against the truck.
	 */
	private int qtyDeductFromTruckCapa;
	private Employee routeManager;
	/**
	 * Depot is written with its fully qualified name because it is not imported.
	 */
	private obvatia.bl.plant.Depot depot;
	private int printOrderForm;
	private int putUpReportPerRouteStop;
	/**
	 * Textual route code, held independently of routeNumber.
	 */
	private String routeCode;
	/**
	 * On a new Route, this and the other boolean switches (spareRoute, houseRoute,
	 * twoWeeklySoilTurnaround) start as false and the int settings start as 0.
	 */
	private boolean splitPerPackingDept;
	private boolean twoWeeklySoilTurnaround;

	public Route() {
	}

	/**
	 * Creates the bean for a known ID through PersistentObject. The no-argument constructor
	 * instead leaves every field at its Java default.
	 */
	public Route(long id) {
		super(id);
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public Employee getDriver() {
		return driver;
	}

	public void setDriver(Employee driver) {
		this.driver = driver;
	}

	public Day getPackingDay() {
		return packingDay;
	}

	public void setPackingDay(Day packingDay) {
		this.packingDay = packingDay;
	}

	public Time getPackingDeadLine() {
		return packingDeadLine;
	}

	public void setPackingDeadLine(Time packingDeadLine) {
		this.packingDeadLine = packingDeadLine;
	}

	public String getLoadingDock() {
		return loadingDock;
	}

	public void setLoadingDock(String loadingDock) {
		this.loadingDock = loadingDock;
	}

	public Truck getTruck() {
		return truck;
	}

	public void setTruck(Truck truck) {
		this.truck = truck;
	}

	public Day getDrivingDay() {
		return drivingDay;
	}

	public void setDrivingDay(Day drivingDay) {
		this.drivingDay = drivingDay;
	}

	public int getRouteNumber() {
		return routeNumber;
	}

	public void setRouteNumber(int routeNumber) {
		this.routeNumber = routeNumber;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isPutUpReportPerRoute() {
		return putUpReportPerRoute;
	}

	public void setPutUpReportPerRoute(boolean putUpReportPerRoute) {
		this.putUpReportPerRoute = putUpReportPerRoute;
	}

	public int getBundleTagsFlatw() {
		return bundleTagsFlatw;
	}

	public void setBundleTagsFlatw(int bundleTagsFlatw) {
		this.bundleTagsFlatw = bundleTagsFlatw;
	}

	public int getPutUpReportPerCustomer() {
		return putUpReportPerCustomer;
	}

	public void setPutUpReportPerCustomer(int putUpReportPerCustomer) {
		this.putUpReportPerCustomer = putUpReportPerCustomer;
	}

	public boolean isSpareRoute() {
		return spareRoute;
	}

	public void setSpareRoute(boolean spareRoute) {
		this.spareRoute = spareRoute;
	}

	public boolean isHouseRoute() {
		return houseRoute;
	}

	public void setHouseRoute(boolean houseRoute) {
		this.houseRoute = houseRoute;
	}

	public Time getStartTime() {
		return startTime;
	}

	public void setStartTime(Time startTime) {
		this.startTime = startTime;
	}

	public int getQtyDeductFromTruckCapa() {
		return qtyDeductFromTruckCapa;
	}

	public void setQtyDeductFromTruckCapa(int qtyDeductFromTruckCapa) {
		this.qtyDeductFromTruckCapa = qtyDeductFromTruckCapa;
	}

	public Employee getRouteManager() {
		return routeManager;
	}

	public void setRouteManager(Employee routeManager) {
		this.routeManager = routeManager;
	}

	public obvatia.bl.plant.Depot getDepot() {
		return depot;
	}

	public void setDepot(obvatia.bl.plant.Depot depot) {
		this.depot = depot;
	}

	public int getPrintOrderForm() {
		return printOrderForm;
	}

	public void setPrintOrderForm(int printOrderForm) {
		this.printOrderForm = printOrderForm;
	}

	public int getPutUpReportPerRouteStop() {
		return putUpReportPerRouteStop;
	}

	public void setPutUpReportPerRouteStop(int putUpReportPerRouteStop) {
		this.putUpReportPerRouteStop = putUpReportPerRouteStop;
	}

	public String getRouteCode() {
		return routeCode;
	}

	public void setRouteCode(String routeCode) {
		this.routeCode = routeCode;
	}

	public boolean isSplitPerPackingDept() {
		return splitPerPackingDept;
	}

	public void setSplitPerPackingDept(boolean splitPerPackingDept) {
		this.splitPerPackingDept = splitPerPackingDept;
	}

	public boolean isTwoWeeklySoilTurnaround() {
		return twoWeeklySoilTurnaround;
	}

	public void setTwoWeeklySoilTurnaround(boolean twoWeeklySoilTurnaround) {
		this.twoWeeklySoilTurnaround = twoWeeklySoilTurnaround;
	}
}
