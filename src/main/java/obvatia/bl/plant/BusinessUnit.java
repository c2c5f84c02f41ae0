/*
 * Extends PersistentObjectDesc with a unit's code, plant and division, sterile and non-sterile
 * deposit locations, mail, merchant and invoice template settings, two switches and the list of
 * its activities. Fields are plain values written through setters with no cross-checks, for
 * example between the division and the plant.
 */
package obvatia.bl.plant;

import obvatia.bl.PersistentObjectDesc;

import java.util.List;

/**
 * A business unit of a plant: the unit that customers, deliveries and invoices belong to.
 */
public class BusinessUnit extends PersistentObjectDesc {

	private String code;
	private Plant plant;
	private Division division;
	private String depositLocationSterile;
	private String depositLocationNonSterile;
	/**
	 * A single free string; nothing here checks its format.
	 */
	private String recipientEmailAddressNoErros;
	/**
	 * An int rather than a boolean, so any value the setter gets, such as 2 or -1, is stored
	 * unchanged; it is 0 until set.
	 */
	private int createContactCOG;
	private String merchantId;
	private String invoicePdfTemplate;
	/**
	 * inquiryAllowedForSwitchboard and orServicingBU are both false until set.
	 */
	private boolean inquiryAllowedForSwitchboard;
	private boolean orServicingBU;
	private List<BusinessUnitActivities> allActivities;

	public BusinessUnit() {
	}

	public BusinessUnit(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public Division getDivision() {
		return division;
	}

	public void setDivision(Division division) {
		this.division = division;
	}

	public String getDepositLocationSterile() {
		return depositLocationSterile;
	}

	public void setDepositLocationSterile(String depositLocationSterile) {
		this.depositLocationSterile = depositLocationSterile;
	}

	public String getDepositLocationNonSterile() {
		return depositLocationNonSterile;
	}

	public void setDepositLocationNonSterile(String depositLocationNonSterile) {
		this.depositLocationNonSterile = depositLocationNonSterile;
	}

	public String getRecipientEmailAddressNoErros() {
		return recipientEmailAddressNoErros;
	}

	public void setRecipientEmailAddressNoErros(String recipientEmailAddressNoErros) {
		this.recipientEmailAddressNoErros = recipientEmailAddressNoErros;
	}

	public int getCreateContactCOG() {
		return createContactCOG;
	}

	public void setCreateContactCOG(int createContactCOG) {
		this.createContactCOG = createContactCOG;
	}

	public String getMerchantId() {
		return merchantId;
	}

	public void setMerchantId(String merchantId) {
		this.merchantId = merchantId;
	}

	public String getInvoicePdfTemplate() {
		return invoicePdfTemplate;
	}

	public void setInvoicePdfTemplate(String invoicePdfTemplate) {
		this.invoicePdfTemplate = invoicePdfTemplate;
	}

	public boolean isInquiryAllowedForSwitchboard() {
		return inquiryAllowedForSwitchboard;
	}

	public void setInquiryAllowedForSwitchboard(boolean inquiryAllowedForSwitchboard) {
		this.inquiryAllowedForSwitchboard = inquiryAllowedForSwitchboard;
	}

	public boolean isOrServicingBU() {
		return orServicingBU;
	}

	public void setOrServicingBU(boolean orServicingBU) {
		this.orServicingBU = orServicingBU;
	}

	public List<BusinessUnitActivities> getAllActivities() {
		return allActivities;
	}

	/**
	 * Stores the given list as is, without copying it and without setting each entry's
	 * businessUnit back to this unit, so changes to the caller's list show here and both sides
	 * must be set separately.
	 */
	public void setAllActivities(List<BusinessUnitActivities> allActivities) {
		this.allActivities = allActivities;
	}
}
