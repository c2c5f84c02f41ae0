/*
 * Garment settings of a customer: service team, return and scan handling, lockers and dispensers,
 * garment coding and label layouts, special grades, rent and insurance, and which charges apply.
 */
package obvatia.rest.gateway.dtos.customer;

import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: customer garment info. */
@Getter
@Setter
public class CustomerGarmentInfo {
	private String serviceTeamCode;
	private int returnGarmentsOn;
	private int outscanSort;
	private int scansOnDeliveryNote;
	private boolean suppressPrintDelNoteBatch;
	private boolean lockerManagement;
	private boolean usesGarmentDispenser;
	private boolean codeGarmentsUniquely;
	private boolean cogAllowedOnlyPLPC;
	private boolean swingSuitDelivery;
	private boolean allowAutomaticSales;
	private boolean seasonAutoFlagAllowed;
	private boolean depositStockAllowed;
	private String customerMarkingGarment;
	private String codeLabelLayoutCode;
	private String nameLabelLayoutCode;
	/**
	 * A day count, like daysNoPrepCharge, unlike the int setting codes around it.
	 */
	private int daysSpecialGrade;
	private String firstDayGradeCode;
	private String firstIssueGradeCode;
	private String qualityGradeCode;
	private int garmentRentSpecification;
	private int insurance;
	private int insurancePriceType;
	private boolean chargeRestockingFee;
	private boolean chargeStockCharge;
	/**
	 * The charge switches are booleans, except chargeRepairs and chargeRepairsCOG, which are int
	 * settings.
	 */
	private int chargeRepairs;
	private int chargeRepairsCOG;
	private boolean chargeResidualValue;
	private boolean chargeLossCharge;
	private boolean chargeWashFirstIssue;
	private boolean chargePrepCharge;
	private boolean flatRatedTypeCharge;
	private int daysNoPrepCharge;
	private int emblemSpecification;
}
