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
	private boolean active;
	private String remark;
	private boolean singleTask;
	private boolean allowChangeCustomerPaymentTerm;
	private int dashBoard;
	private boolean authRightsContract;
	private boolean authRightsPriceList;
	private int noAccessInvoicedTillDate;
	private int switchBoardWearers;
	private int switchBoardClients;
	private int switchBoardDepartments;
	private boolean disableExportTable;
	private boolean disablePrintTable;
	private boolean settlementAdjustments;
	private boolean fullAccessSterilizationRuns;
	private boolean contactManagerActive;
	private int multipleLoginAllowedCheck;
	private int passWordChangeAllowedFromMenu;
	private boolean enableLeaseBuyBack;
	private int passWordComplexity;
	private int minPassWordLength;
}
