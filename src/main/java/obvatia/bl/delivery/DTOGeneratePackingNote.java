/*
 * A mutable parameter bag for packing note generation, with plain getters and setters and no
 * checks between its values. The three dates are held as long values rather than date objects.
 * Every field starts at its Java default of 0, false or null. Unlike several DTOs beside it, it
 * does not implement Serializable.
 */
package obvatia.bl.delivery;

import java.util.ArrayList;
import obvatia.bl.billing.RouteControl;

public class DTOGeneratePackingNote {

	/**
	 * A long, like the other two date fields, and 0 until set.
	 */
	private long ldeliveryDate;
	private ArrayList<RouteControl> routeControls;
	/**
	 * The two codes are kept as given. Nothing here checks that the minimum sorts before the
	 * maximum.
	 */
	private String minPackingDepartmentCode;
	private String maxPackingDepartmentCode;
	private long lproductionDate;
	private long lpackDeadlineDate;
	private boolean skipDepartments;
	private int ssRestrictGeneratePN;
	/**
	 * The flags all start false, so only those a caller sets are true.
	 */
	private boolean fromExchangeCart;
	private boolean splitByReference;
	private boolean generatePrePackingNotes;
	private long servicedPlantID;
	private boolean generateFromProcess;

	public long getLdeliveryDate() {
		return ldeliveryDate;
	}

	public void setLdeliveryDate(long ldeliveryDate) {
		this.ldeliveryDate = ldeliveryDate;
	}

	/**
	 * Returns the list held in the field itself, so changes a caller makes to it show up in this
	 * object.
	 */
	public ArrayList<RouteControl> getRouteControls() {
		return routeControls;
	}

	/**
	 * Keeps the list passed in without copying it, and a null list stays null.
	 */
	public void setRouteControls(ArrayList<RouteControl> routeControls) {
		this.routeControls = routeControls;
	}

	public String getMinPackingDepartmentCode() {
		return minPackingDepartmentCode;
	}

	public void setMinPackingDepartmentCode(String minPackingDepartmentCode) {
		this.minPackingDepartmentCode = minPackingDepartmentCode;
	}

	public String getMaxPackingDepartmentCode() {
		return maxPackingDepartmentCode;
	}

	public void setMaxPackingDepartmentCode(String maxPackingDepartmentCode) {
		this.maxPackingDepartmentCode = maxPackingDepartmentCode;
	}

	public long getLproductionDate() {
		return lproductionDate;
	}

	public void setLproductionDate(long lproductionDate) {
		this.lproductionDate = lproductionDate;
	}

	public long getLpackDeadlineDate() {
		return lpackDeadlineDate;
	}

	public void setLpackDeadlineDate(long lpackDeadlineDate) {
		this.lpackDeadlineDate = lpackDeadlineDate;
	}

	public boolean isSkipDepartments() {
		return skipDepartments;
	}

	public void setSkipDepartments(boolean skipDepartments) {
		this.skipDepartments = skipDepartments;
	}

	public int getSsRestrictGeneratePN() {
		return ssRestrictGeneratePN;
	}

	public void setSsRestrictGeneratePN(int ssRestrictGeneratePN) {
		this.ssRestrictGeneratePN = ssRestrictGeneratePN;
	}

	public boolean isFromExchangeCart() {
		return fromExchangeCart;
	}

	public void setFromExchangeCart(boolean fromExchangeCart) {
		this.fromExchangeCart = fromExchangeCart;
	}

	public boolean isSplitByReference() {
		return splitByReference;
	}

	public void setSplitByReference(boolean splitByReference) {
		this.splitByReference = splitByReference;
	}

	public boolean isGeneratePrePackingNotes() {
		return generatePrePackingNotes;
	}

	public void setGeneratePrePackingNotes(boolean generatePrePackingNotes) {
		this.generatePrePackingNotes = generatePrePackingNotes;
	}

	public long getServicedPlantID() {
		return servicedPlantID;
	}

	public void setServicedPlantID(long servicedPlantID) {
		this.servicedPlantID = servicedPlantID;
	}

	public boolean isGenerateFromProcess() {
		return generateFromProcess;
	}

	public void setGenerateFromProcess(boolean generateFromProcess) {
		this.generateFromProcess = generateFromProcess;
	}
}
