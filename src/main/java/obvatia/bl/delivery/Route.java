package obvatia.bl.delivery;

import java.sql.Time;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Day;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;

public class Route extends PersistentObject {

	private Plant plant;
	private Employee driver;
	private Day packingDay;
	private Time packingDeadLine;
	private String loadingDock;
	private Truck truck;
	private Day drivingDay;
	private int routeNumber;
	private String description;
	private boolean putUpReportPerRoute;
	private int bundleTagsFlatw;
	private int putUpReportPerCustomer;
	private boolean spareRoute;
	private boolean houseRoute;
	private Time startTime;
	private int qtyDeductFromTruckCapa;
	private Employee routeManager;

	public Route() {
	}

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
}
