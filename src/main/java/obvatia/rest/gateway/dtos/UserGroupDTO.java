/*
 * A user group as the gateway sends or receives it: name, description, password rules, dashboard
 * and switchboard settings, and the flags that grant or withhold rights.
 */
package obvatia.rest.gateway.dtos;

import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: user group. */
@Getter
@Setter
public class UserGroupDTO {
	private String groupName;
	private String description;
	private Integer passWordRequired;
	private Boolean active;
	private String remark;
	private Boolean singleTask;
	private Boolean allowChangeCustomerPaymentTerm;
	private Integer dashBoard;
	private Boolean authRightsContract;
	private Boolean authRightsPriceList;
	private Boolean noAccessInvoicedTillDate;
	/**
	 * The three switchboard settings are integers, one each for wearers, clients and departments.
	 */
	private Integer switchBoardWearers;
	private Integer switchBoardClients;
	private Integer switchBoardDepartments;
	private Boolean disableExportTable;
	private Boolean disablePrintTable;
	private Boolean settlementAdjustments;
	private Boolean fullAccessSterilizationRuns;
	private Boolean contactManagerActive;
	private Boolean multipleLoginAllowedCheck;
	private Boolean passWordChangeAllowedFromMenu;
	private Boolean enableLeaseBuyBack;
	private Integer passWordComplexity;
	private Integer minPassWordLength;
}
