package obvatia.rest.gateway.dtos;

import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: user group. */
@Getter
@Setter
public class UserGroupDTO {
	private String groupName;
	private String description;
	private int passWordRequired;
	private Boolean active;
	private String remark;
	private Boolean singleTask;
	private Boolean allowChangeCustomerPaymentTerm;
	private int dashBoard;
	private Boolean authRightsContract;
	private Boolean authRightsPriceList;
	private int noAccessInvoicedTillDate;
	private int switchBoardWearers;
	private int switchBoardClients;
	private int switchBoardDepartments;
	private Boolean disableExportTable;
	private Boolean disablePrintTable;
	private Boolean settlementAdjustments;
	private Boolean fullAccessSterilizationRuns;
	private Boolean contactManagerActive;
	private int multipleLoginAllowedCheck;
	private int passWordChangeAllowedFromMenu;
	private Boolean enableLeaseBuyBack;
	private int passWordComplexity;
	private int minPassWordLength;
}
