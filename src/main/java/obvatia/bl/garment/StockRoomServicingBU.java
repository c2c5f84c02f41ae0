/*
 * Holds one stock room's settings for a business unit on top of what StockRoom already keeps.
 * These settings are a business unit link, a code and name, customs flags with a customs employee,
 * seven per-day counts, a delivery term, a priority and service fields. Every member is a plain
 * getter and setter with no checks, so negative ints and null references are stored as given.
 * Unset fields keep the Java defaults of 0, false and null, except dbFlag, which starts at 'X'.
 * The dbFlag accessors override a supertype, so other code can read and change the flag without
 * knowing this class.
 */
package obvatia.bl.garment;

import obvatia.bl.IPOChild;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;

/**
 * Both constructors only pass through to StockRoom, so the no-argument form leaves the id to
 * StockRoom's own default.
 */
public class StockRoomServicingBU extends StockRoom implements IPOChild {

	/**
	 * Held as a full BusinessUnit object rather than an ID, and null until setBusinessUnit is
	 * called.
	 */
	private BusinessUnit businessUnit;
	private String code;
	private boolean customsDeclaration;
	/**
	 * Only stored; nothing here ties this employee to the customsDeclaration flag, so either can
	 * be set without the other.
	 */
	private Employee customsEmployee;
	/**
	 * One separate int per day index 1 to 7, with no array. A caller picking a day by number must
	 * map it to the matching getter itself, for example index 3 to getLogicalDaysDay3.
	 */
	private int logicalDaysDay1;
	private int logicalDaysDay2;
	private int logicalDaysDay3;
	private int logicalDaysDay4;
	private int logicalDaysDay5;
	private int logicalDaysDay6;
	private int logicalDaysDay7;
	private String name;
	private int poDeliveryTerm;
	private int priority;
	private boolean purchaseStockroom;
	private int serviceDays;
	private boolean serviceEmblem;
	/**
	 * Starts at 'X' for every new instance, including one built with an id, and changes only
	 * through setDbFlag.
	 */
	private char dbFlag = 'X';

	public StockRoomServicingBU() {
		super();
	}

	public StockRoomServicingBU(final long id) {
		super(id);
	}

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(final char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(final BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public String getCode() {
		return code;
	}

	public void setCode(final String code) {
		this.code = code;
	}

	public boolean isCustomsDeclaration() {
		return customsDeclaration;
	}

	public void setCustomsDeclaration(final boolean customsDeclaration) {
		this.customsDeclaration = customsDeclaration;
	}

	public Employee getCustomsEmployee() {
		return customsEmployee;
	}

	public void setCustomsEmployee(final Employee customsEmployee) {
		this.customsEmployee = customsEmployee;
	}

	public int getLogicalDaysDay1() {
		return logicalDaysDay1;
	}

	public void setLogicalDaysDay1(final int logicalDaysDay1) {
		this.logicalDaysDay1 = logicalDaysDay1;
	}

	public int getLogicalDaysDay2() {
		return logicalDaysDay2;
	}

	public void setLogicalDaysDay2(final int logicalDaysDay2) {
		this.logicalDaysDay2 = logicalDaysDay2;
	}

	public int getLogicalDaysDay3() {
		return logicalDaysDay3;
	}

	public void setLogicalDaysDay3(final int logicalDaysDay3) {
		this.logicalDaysDay3 = logicalDaysDay3;
	}

	public int getLogicalDaysDay4() {
		return logicalDaysDay4;
	}

	public void setLogicalDaysDay4(final int logicalDaysDay4) {
		this.logicalDaysDay4 = logicalDaysDay4;
	}

	public int getLogicalDaysDay5() {
		return logicalDaysDay5;
	}

	public void setLogicalDaysDay5(final int logicalDaysDay5) {
		this.logicalDaysDay5 = logicalDaysDay5;
	}

	public int getLogicalDaysDay6() {
		return logicalDaysDay6;
	}

	public void setLogicalDaysDay6(final int logicalDaysDay6) {
		this.logicalDaysDay6 = logicalDaysDay6;
	}

	public int getLogicalDaysDay7() {
		return logicalDaysDay7;
	}

	public void setLogicalDaysDay7(final int logicalDaysDay7) {
		this.logicalDaysDay7 = logicalDaysDay7;
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public int getPoDeliveryTerm() {
		return poDeliveryTerm;
	}

	public void setPoDeliveryTerm(final int poDeliveryTerm) {
		this.poDeliveryTerm = poDeliveryTerm;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(final int priority) {
		this.priority = priority;
	}

	public boolean isPurchaseStockroom() {
		return purchaseStockroom;
	}

	public void setPurchaseStockroom(final boolean purchaseStockroom) {
		this.purchaseStockroom = purchaseStockroom;
	}

	public int getServiceDays() {
		return serviceDays;
	}

	public void setServiceDays(final int serviceDays) {
		this.serviceDays = serviceDays;
	}

	public boolean isServiceEmblem() {
		return serviceEmblem;
	}

	public void setServiceEmblem(final boolean serviceEmblem) {
		this.serviceEmblem = serviceEmblem;
	}
}
