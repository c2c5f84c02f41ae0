/*
 * Billing settings of a customer: invoice and statement frequency, copies and layouts, minimum
 * amounts, direct invoicing switches, tax, EDI and payment settings, credit and finance charge
 * settings, and bank and collection data.
 */
package obvatia.rest.gateway.dtos.customer;

import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: customer bill info. */
@Getter
@Setter
public class CustomerBillInfo {
	private int invoiceFrequencyNumber;
	private int rentPeriod;
	private String taxExemptCode;
	/**
	 * Amounts such as this one are floats, except creditLimit, which is a double.
	 */
	private float minimumInvoiceAmount;
	private boolean weeklyMinInvAmount;
	private int invoiceCopies;
	private float minInvAmountToBeReached;
	private boolean splitInvoicesPerActivity;
	private int splitInvoices;
	private String invoiceLayoutCode;
	private boolean directInvDeliveries;
	private boolean directInvCleanWeights;
	private boolean directInvSoilWeights;
	private boolean directInvSalesNotes;
	private float directInvMinimumAmount;
	private boolean taxable;
	private String vatNumber;
	/**
	 * Choices like this one, ediMethod and paymentType are int codes, not text codes like the
	 * layout codes.
	 */
	private int sendInvoiceTo;
	private String extraName1;
	private String extraName2;
	private boolean useCoverPage;
	private String ilnNumber;
	private int ediMethod;
	private int paymentType;
	private String stateCode;
	private String countyTaxAuthorityName;
	private String cityTaxAuthorityName;
	private boolean consolidatedInvoice;
	private int printInvoice;
	private float creditSqueeze;
	private int payByCustomer;
	private String bankAccount;
	private String ibanNr;
	private double creditLimit;
	private int delinquentMarkAfter;
	private int financeChargePutOn;
	private int financeChargeDays;
	private int statementCopies;
	private boolean attachInvoiceCopies;
	private int sendStatement;
	private String consolidatedInvoiceLayoutCode;
	private String paymentTermsCode;
	/**
	 * The paying customer's number, held next to payByCustomer, which is an int setting.
	 */
	private long payByCustomerNumber;
	private String bankInstitutionIDCode;
	private String laundryBankIDCode;
	private long collectionResponsibleEmployeeNumber;
	private int statementFrequencyNumber;
	private String statementLayoutCode;
}
