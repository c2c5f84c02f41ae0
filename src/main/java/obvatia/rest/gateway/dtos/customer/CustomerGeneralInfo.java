/*
 * General data of a customer: debtor, default and invoice business units, contact numbers,
 * country, language, sales and market codes, currency, ranking and active state.
 */
package obvatia.rest.gateway.dtos.customer;

import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: customer general info. */
@Getter
@Setter
public class CustomerGeneralInfo {
	private long debtorID;
	/**
	 * Dates here, this one and inactiveDate, are strings, unlike the long dates of the wearer
	 * data.
	 */
	private String dateActive;
	private long debtorNumber;
	private String defaultBusinessUnitCode;
	private String defaultBusinessUnitDesc;
	private String invoiceBusinessUnitCode;
	private String invoiceBusinessUnitDesc;
	private int customerType;
	private String emailAddress;
	private String phoneNumber;
	private String faxNumber;
	private String countryCode;
	private String languageCode;
	private long serviceEmployeeNumber;
	private String marketSegmentCode;
	private String sicCode;
	private String nationalAccountCode;
	private String salesAreaCode;
	private String chainCode;
	private String currencyCode;
	private String remark;
	private String cocNumber;
	private String pnNumber;
	private String customerRanking;
	private long commonCustomerNumber;
	private String aquisitionCode;
	private String inactiveDate;
	private boolean active;
	private String salesEmployee1Name;
}
