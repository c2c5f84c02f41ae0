/*
 * Carries everything gathered for building one packing note in a single mutable object: standard
 * delivery, route and stop data, business unit, dates, plant department, delivery lines, remarks
 * and several flags. It has no constructor and no logic of its own. Every field starts at its Java
 * default (null or false) and changes only through its setter. Setters keep the given reference as
 * is and getters return that same object, so a list or entity changed through one holder is
 * visible to every other holder of this DTO.
 */
package obvatia.bl.delivery;

import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;

import java.sql.Date;
import java.sql.Time;
import java.util.ArrayList;
import java.util.List;

/**
 * DTO class for creating the packing note
 */
public class DTOCreatePackingNote {

	/**
	 * Null until set. This class does not tie it to distributionPoint or stdDelLines, so whoever
	 * fills the object keeps those values consistent.
	 */
	private StandardDelivery 					stdDelivery;
	private RouteControl 						routeControl;
	private Route 	 							route;
	private RouteStop 							routeStop;
	private Stop 	 							stop;
	private BusinessUnit						processBU;
	
	private Date 								deliveryDate;
	/**
	 * Holds a java.sql.Time value, a time of day, unlike deliveryDate and productionDate, which
	 * are java.sql.Date values.
	 */
	private Time 								packDeadlineDate;
	private Date 								productionDate;
	/**
	 * Declared as ArrayList rather than List, so setHelperDates accepts only an ArrayList. Its
	 * elements are the nested HelperDay type of PackingNoteGenerator.
	 */
	private ArrayList <PackingNoteGenerator.HelperDay> 	helperDates;
	private boolean 							firstDeliveryOfWeek;
	private boolean 							lastDeliveryOfWeek;
	private PlantDepartment 					plantDepartment;
	/**
	 * Typed as the List interface, unlike delVarLines and helperDates, so any List implementation
	 * can be set. No copy is made.
	 */
	private List <StandardDeliveryLine> 		stdDelLines;
	private ArrayList<DeliveryVariations> 		delVarLines;
	/**
	 * Defaults to false. This class never derives it from bulkPackingNote, so the two are set
	 * independently.
	 */
	private boolean 							packNoteFound;
	private PackingNote 						bulkPackingNote;
	private boolean 							includeHolidayUsageFactor;
	private ProductListPerCustomer 				plpc;
	private DistributionPoint distributionPoint;
	private String 		pnRemark;
	private String 		dnRemark;
	private boolean 		fromExchangeCart;
	/**
	 * The field keeps the is prefix, but its accessors are isSplitByReference and
	 * setSplitByReference, following the bean pattern for booleans. Renaming the field leaves
	 * those accessor names unchanged.
	 */
	private boolean 		isSplitByReference;
	/**
	 * Defaults to false. DTOPackingNoteFound has a field of the same name, but nothing here copies
	 * one into the other.
	 */
	private boolean 		filterForInternalBU;
	
	public StandardDelivery getStdDelivery() {
		return stdDelivery;
	}
	public void setStdDelivery(StandardDelivery stdDelivery) {
		this.stdDelivery = stdDelivery;
	}
	public RouteControl getRouteControl() {
		return routeControl;
	}
	public void setRouteControl(RouteControl routeControl) {
		this.routeControl = routeControl;
	}
	public Route getRoute() {
		return route;
	}
	public void setRoute(Route route) {
		this.route = route;
	}
	public RouteStop getRouteStop() {
		return routeStop;
	}
	public void setRouteStop(RouteStop routeStop) {
		this.routeStop = routeStop;
	}
	public Stop getStop() {
		return stop;
	}
	public void setStop(Stop stop) {
		this.stop = stop;
	}
	public BusinessUnit getProcessBU() {
		return processBU;
	}
	public void setProcessBU(BusinessUnit processBU) {
		this.processBU = processBU;
	}
	public Date getDeliveryDate() {
		return deliveryDate;
	}
	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}
	public Time getPackDeadlineDate() {
		return packDeadlineDate;
	}
	public void setPackDeadlineDate(Time packDeadlineDate) {
		this.packDeadlineDate = packDeadlineDate;
	}
	public Date getProductionDate() {
		return productionDate;
	}
	public void setProductionDate(Date productionDate) {
		this.productionDate = productionDate;
	}
	/**
	 * Returns the stored list itself, so adding or removing HelperDay entries through it changes
	 * this DTO. Returns null if the list was never set.
	 */
	public ArrayList<PackingNoteGenerator.HelperDay> getHelperDates() {
		return helperDates;
	}
	public void setHelperDates(ArrayList<PackingNoteGenerator.HelperDay> helperDates) {
		this.helperDates = helperDates;
	}
	public boolean isFirstDeliveryOfWeek() {
		return firstDeliveryOfWeek;
	}
	public void setFirstDeliveryOfWeek(boolean firstDeliveryOfWeek) {
		this.firstDeliveryOfWeek = firstDeliveryOfWeek;
	}
	public boolean isLastDeliveryOfWeek() {
		return lastDeliveryOfWeek;
	}
	public void setLastDeliveryOfWeek(boolean lastDeliveryOfWeek) {
		this.lastDeliveryOfWeek = lastDeliveryOfWeek;
	}
	public PlantDepartment getPlantDepartment() {
		return plantDepartment;
	}
	public void setPlantDepartment(PlantDepartment plantDepartment) {
		this.plantDepartment = plantDepartment;
	}
	public List<StandardDeliveryLine> getStdDelLines() {
		return stdDelLines;
	}
	public void setStdDelLines(List<StandardDeliveryLine> stdDelLines) {
		this.stdDelLines = stdDelLines;
	}
	public ArrayList<DeliveryVariations> getDelVarLines() {
		return delVarLines;
	}
	public void setDelVarLines(ArrayList<DeliveryVariations> delVarLines) {
		this.delVarLines = delVarLines;
	}
	public boolean isPackNoteFound() {
		return packNoteFound;
	}
	public void setPackNoteFound(boolean packNoteFound) {
		this.packNoteFound = packNoteFound;
	}
	public PackingNote getBulkPackingNote() {
		return bulkPackingNote;
	}
	public void setBulkPackingNote(PackingNote bulkPackingNote) {
		this.bulkPackingNote = bulkPackingNote;
	}
	public boolean isIncludeHolidayUsageFactor() {
		return includeHolidayUsageFactor;
	}
	public void setIncludeHolidayUsageFactor(boolean includeHolidayUsageFactor) {
		this.includeHolidayUsageFactor = includeHolidayUsageFactor;
	}
	public ProductListPerCustomer getPlpc() {
		return plpc;
	}
	public void setPlpc(ProductListPerCustomer plpc) {
		this.plpc = plpc;
	}
	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}
	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}
	public String getPnRemark() {
		return pnRemark;
	}
	public void setPnRemark(String pnRemark) {
		this.pnRemark = pnRemark;
	}
	public String getDnRemark() {
		return dnRemark;
	}
	public void setDnRemark(String dnRemark) {
		this.dnRemark = dnRemark;
	}
	public boolean isFromExchangeCart() {
		return fromExchangeCart;
	}
	public void setFromExchangeCart(boolean fromExchangeCart) {
		this.fromExchangeCart = fromExchangeCart;
	}
	public boolean isSplitByReference() {
		return isSplitByReference;
	}
	public void setSplitByReference(boolean isSplitByReference) {
		this.isSplitByReference = isSplitByReference;
	}
	public boolean isFilterForInternalBU() {
		return filterForInternalBU;
	}
	public void setFilterForInternalBU(boolean filterForInternalBU) {
		this.filterForInternalBU = filterForInternalBU;
	}

	
}
