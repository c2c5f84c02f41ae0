/*
 * Holds an invoice, statement or client invoice header with its amounts, period, parties, routing
 * data and child lists of lines, appendixes and extra-currency amounts. Most of the class is plain
 * state. The logic is in the credit helpers: makeCreditCopy builds a new header from this one with
 * negated amounts and negated copies of the lines, using makeCreditInvoiceLines.
 * filterAllowableFor trims a list of headers before a finalizing job. The parent ID and number
 * fields carry the consolidation link that InvoiceConsolidatedGenerator writes.
 */
package obvatia.bl.billing;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Debtor;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dto.DTONumber;
import obvatia.dto.contract.DTOContractPONumber;

/**
 * An invoice (or credit note, statement) of a customer: the header of its invoice lines.
 */
public class InvoiceHeader extends PersistentObject {

	private long invoiceNumber;
	/**
	 * The consolidated invoice this one was added to. It reads 0 when not loaded or not
	 * consolidated, since the primitive has no null.
	 */
	private long parentInvoiceHeaderID;
	/**
	 * The parent's invoice number, stored next to its ID so it can be shown without loading the
	 * parent.
	 */
	private long parentInvoiceHeaderNumber;
	private int invoiceType;
	private int documentType = 1; // 1 invoice, 2 statement, 3 client invoice
	/**
	 * Held as an int flag like cashCollected and showOnWeb; its values are set by code that loads
	 * or writes the header.
	 */
	private int credited;
	private int cashCollected;
	private int showOnWeb;
	private long showOnWebSystemUserId;
	private Timestamp showOnWebTimestamp;
	private int emailStatus;
	private String emailAddress;
	private int containResidentialService;
	private int taxStatus;
	private int realCollectionType;
	private int splitLevel;
	private boolean special;
	private boolean alreadyPaid;
	/**
	 * Marks the invoice as waiting for consolidation, which is what the ADDTOCONSOLIDATEDINV = 'Y'
	 * filter in the consolidation queries selects.
	 */
	private boolean addtoConsolidatedInv;
	private boolean convertedFromLegacy;
	private Date invoiceDate;
	private Date startDate;
	private Date endDate;
	/**
	 * Week and year numbers of the period, kept alongside startDate and endDate rather than
	 * derived from them here.
	 */
	private int startWeek;
	private int startYear;
	private int endWeek;
	private int endYear;
	private Date nextPeriodStartDate;
	private Date nextPeriodEndDate;
	/**
	 * Besides being shown, a set print date is what filterAllowableFor treats as already
	 * finalized. A credit copy clears it together with externalPrintDate.
	 */
	private Date printDate;
	private Date externalPrintDate;
	private String splitUpCode;
	private String splitUpDesc;
	private String purchaseOrder;
	private String internalRemark;
	private String invoiceComments;
	private double payThisAmount;
	private double preBilledAmount;
	private double creditLimitAmount;
	private double roundingAmount;
	/**
	 * The total excluding VAT; consolidation sums the children's column of this name into the
	 * parent.
	 */
	private double totalAmountExclVAT;
	/**
	 * Boxed so null can differ from a paid amount of zero; makeCreditCopy sets it back to null.
	 */
	private Double paidAmount;
	private Customer customer;
	private Debtor debtor;
	private Customer billToCustomer;
	private Customer payByCustomer;
	private ContactPerson contactPerson;
	private Address address;
	private Address deliveryAddress;
	private Currency currency;
	private CostCenter costCenter;
	private BusinessUnit invoiceBusinessUnit;
	private InvoiceFrequency invoiceFrequency;
	/**
	 * Set on a credit copy to the invoice it credits, so the copy points back at its original.
	 */
	private InvoiceHeader creditedInvoiceHeader;
	private InvoiceHeaderReason invoiceHeaderReason;
	private ReasonCode adjustmentReason;
	private Status status;
	private RouteControl routeControl;
	private RouteStop routeStop;
	private Stop stop;
	/**
	 * DTONumber counterparts of routeControl and routeStop, kept separately from the business
	 * objects.
	 */
	private DTONumber DTORouteControl;
	private DTONumber DTORouteStop;
	/**
	 * Starts as an empty list, but setInvoiceLines accepts null, so callers of getInvoiceLines
	 * should not assume a list.
	 */
	private List<InvoiceLine> invoiceLines = new ArrayList<>();
	private List<InvoiceAppendix> allAppendixes = new ArrayList<>();
	/**
	 * Amounts of this invoice in further currencies, one InvoiceHeaderCurrency each; a credit copy
	 * starts with none.
	 */
	private List<InvoiceHeaderCurrency> allInvoiceHeaderCurrencies = new ArrayList<>();
	/**
	 * Unlike the lists above, starts as null until set.
	 */
	private List<DTOContractPONumber> contractPOList;
	/**
	 * Job schedule the invoice was generated by; it reads 0 when none, matching the null column
	 * that consolidation writes for schedule IDs of 0 or less.
	 */
	private long invoiceJobScheduleID;
	private ClientInvoiceHeader invoiceHeaderClient;
	private obvatia.dto.billing.DTODebtor dTODebtor;

	public InvoiceHeader() {
	}

	public InvoiceHeader(long id) {
		super(id);
	}

	public long getInvoiceNumber() {
		return invoiceNumber;
	}

	public void setInvoiceNumber(long invoiceNumber) {
		this.invoiceNumber = invoiceNumber;
	}

	public long getParentInvoiceHeaderID() {
		return parentInvoiceHeaderID;
	}

	public void setParentInvoiceHeaderID(long parentInvoiceHeaderID) {
		this.parentInvoiceHeaderID = parentInvoiceHeaderID;
	}

	public long getParentInvoiceHeaderNumber() {
		return parentInvoiceHeaderNumber;
	}

	public void setParentInvoiceHeaderNumber(long parentInvoiceHeaderNumber) {
		this.parentInvoiceHeaderNumber = parentInvoiceHeaderNumber;
	}

	public int getInvoiceType() {
		return invoiceType;
	}

	public void setInvoiceType(int invoiceType) {
		this.invoiceType = invoiceType;
	}

	public int getDocumentType() {
		return documentType;
	}

	public void setDocumentType(int documentType) {
		this.documentType = documentType;
	}

	public int getCredited() {
		return credited;
	}

	public void setCredited(int credited) {
		this.credited = credited;
	}

	public int getCashCollected() {
		return cashCollected;
	}

	public void setCashCollected(int cashCollected) {
		this.cashCollected = cashCollected;
	}

	public int getShowOnWeb() {
		return showOnWeb;
	}

	public void setShowOnWeb(int showOnWeb) {
		this.showOnWeb = showOnWeb;
	}

	public long getShowOnWebSystemUserId() {
		return showOnWebSystemUserId;
	}

	public void setShowOnWebSystemUserId(long showOnWebSystemUserId) {
		this.showOnWebSystemUserId = showOnWebSystemUserId;
	}

	public Timestamp getShowOnWebTimestamp() {
		return showOnWebTimestamp;
	}

	public void setShowOnWebTimestamp(Timestamp showOnWebTimestamp) {
		this.showOnWebTimestamp = showOnWebTimestamp;
	}

	public int getEmailStatus() {
		return emailStatus;
	}

	public void setEmailStatus(int emailStatus) {
		this.emailStatus = emailStatus;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public int getContainResidentialService() {
		return containResidentialService;
	}

	public void setContainResidentialService(int containResidentialService) {
		this.containResidentialService = containResidentialService;
	}

	public int getTaxStatus() {
		return taxStatus;
	}

	public void setTaxStatus(int taxStatus) {
		this.taxStatus = taxStatus;
	}

	public int getRealCollectionType() {
		return realCollectionType;
	}

	public void setRealCollectionType(int realCollectionType) {
		this.realCollectionType = realCollectionType;
	}

	public int getSplitLevel() {
		return splitLevel;
	}

	public void setSplitLevel(int splitLevel) {
		this.splitLevel = splitLevel;
	}

	public boolean isSpecial() {
		return special;
	}

	public void setSpecial(boolean special) {
		this.special = special;
	}

	public boolean isAlreadyPaid() {
		return alreadyPaid;
	}

	public void setAlreadyPaid(boolean alreadyPaid) {
		this.alreadyPaid = alreadyPaid;
	}

	public boolean isAddtoConsolidatedInv() {
		return addtoConsolidatedInv;
	}

	public void setAddtoConsolidatedInv(boolean addtoConsolidatedInv) {
		this.addtoConsolidatedInv = addtoConsolidatedInv;
	}

	public boolean isConvertedFromLegacy() {
		return convertedFromLegacy;
	}

	public void setConvertedFromLegacy(boolean convertedFromLegacy) {
		this.convertedFromLegacy = convertedFromLegacy;
	}

	public Date getInvoiceDate() {
		return invoiceDate;
	}

	public void setInvoiceDate(Date invoiceDate) {
		this.invoiceDate = invoiceDate;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public int getStartWeek() {
		return startWeek;
	}

	public void setStartWeek(int startWeek) {
		this.startWeek = startWeek;
	}

	public int getStartYear() {
		return startYear;
	}

	public void setStartYear(int startYear) {
		this.startYear = startYear;
	}

	public int getEndWeek() {
		return endWeek;
	}

	public void setEndWeek(int endWeek) {
		this.endWeek = endWeek;
	}

	public int getEndYear() {
		return endYear;
	}

	public void setEndYear(int endYear) {
		this.endYear = endYear;
	}

	public Date getNextPeriodStartDate() {
		return nextPeriodStartDate;
	}

	public void setNextPeriodStartDate(Date nextPeriodStartDate) {
		this.nextPeriodStartDate = nextPeriodStartDate;
	}

	public Date getNextPeriodEndDate() {
		return nextPeriodEndDate;
	}

	public void setNextPeriodEndDate(Date nextPeriodEndDate) {
		this.nextPeriodEndDate = nextPeriodEndDate;
	}

	public Date getPrintDate() {
		return printDate;
	}

	public void setPrintDate(Date printDate) {
		this.printDate = printDate;
	}

	public Date getExternalPrintDate() {
		return externalPrintDate;
	}

	public void setExternalPrintDate(Date externalPrintDate) {
		this.externalPrintDate = externalPrintDate;
	}

	public String getSplitUpCode() {
		return splitUpCode;
	}

	public void setSplitUpCode(String splitUpCode) {
		this.splitUpCode = splitUpCode;
	}

	public String getSplitUpDesc() {
		return splitUpDesc;
	}

	public void setSplitUpDesc(String splitUpDesc) {
		this.splitUpDesc = splitUpDesc;
	}

	public String getPurchaseOrder() {
		return purchaseOrder;
	}

	public void setPurchaseOrder(String purchaseOrder) {
		this.purchaseOrder = purchaseOrder;
	}

	public String getInternalRemark() {
		return internalRemark;
	}

	public void setInternalRemark(String internalRemark) {
		this.internalRemark = internalRemark;
	}

	public String getInvoiceComments() {
		return invoiceComments;
	}

	public void setInvoiceComments(String invoiceComments) {
		this.invoiceComments = invoiceComments;
	}

	public double getPayThisAmount() {
		return payThisAmount;
	}

	public void setPayThisAmount(double payThisAmount) {
		this.payThisAmount = payThisAmount;
	}

	public double getPreBilledAmount() {
		return preBilledAmount;
	}

	public void setPreBilledAmount(double preBilledAmount) {
		this.preBilledAmount = preBilledAmount;
	}

	public double getCreditLimitAmount() {
		return creditLimitAmount;
	}

	public void setCreditLimitAmount(double creditLimitAmount) {
		this.creditLimitAmount = creditLimitAmount;
	}

	public double getRoundingAmount() {
		return roundingAmount;
	}

	public void setRoundingAmount(double roundingAmount) {
		this.roundingAmount = roundingAmount;
	}

	public double getTotalAmountExclVAT() {
		return totalAmountExclVAT;
	}

	public void setTotalAmountExclVAT(double totalAmountExclVAT) {
		this.totalAmountExclVAT = totalAmountExclVAT;
	}

	public Double getPaidAmount() {
		return paidAmount;
	}

	public void setPaidAmount(Double paidAmount) {
		this.paidAmount = paidAmount;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public Debtor getDebtor() {
		return debtor;
	}

	public void setDebtor(Debtor debtor) {
		this.debtor = debtor;
	}

	public Customer getBillToCustomer() {
		return billToCustomer;
	}

	public void setBillToCustomer(Customer billToCustomer) {
		this.billToCustomer = billToCustomer;
	}

	public Customer getPayByCustomer() {
		return payByCustomer;
	}

	public void setPayByCustomer(Customer payByCustomer) {
		this.payByCustomer = payByCustomer;
	}

	public ContactPerson getContactPerson() {
		return contactPerson;
	}

	public void setContactPerson(ContactPerson contactPerson) {
		this.contactPerson = contactPerson;
	}

	public Address getAddress() {
		return address;
	}

	public void setAddress(Address address) {
		this.address = address;
	}

	public Address getDeliveryAddress() {
		return deliveryAddress;
	}

	public void setDeliveryAddress(Address deliveryAddress) {
		this.deliveryAddress = deliveryAddress;
	}

	public Currency getCurrency() {
		return currency;
	}

	public void setCurrency(Currency currency) {
		this.currency = currency;
	}

	public CostCenter getCostCenter() {
		return costCenter;
	}

	public void setCostCenter(CostCenter costCenter) {
		this.costCenter = costCenter;
	}

	public BusinessUnit getInvoiceBusinessUnit() {
		return invoiceBusinessUnit;
	}

	public void setInvoiceBusinessUnit(BusinessUnit invoiceBusinessUnit) {
		this.invoiceBusinessUnit = invoiceBusinessUnit;
	}

	public InvoiceFrequency getInvoiceFrequency() {
		return invoiceFrequency;
	}

	public void setInvoiceFrequency(InvoiceFrequency invoiceFrequency) {
		this.invoiceFrequency = invoiceFrequency;
	}

	public InvoiceHeader getCreditedInvoiceHeader() {
		return creditedInvoiceHeader;
	}

	public void setCreditedInvoiceHeader(InvoiceHeader creditedInvoiceHeader) {
		this.creditedInvoiceHeader = creditedInvoiceHeader;
	}

	public InvoiceHeaderReason getInvoiceHeaderReason() {
		return invoiceHeaderReason;
	}

	public void setInvoiceHeaderReason(InvoiceHeaderReason invoiceHeaderReason) {
		this.invoiceHeaderReason = invoiceHeaderReason;
	}

	public ReasonCode getAdjustmentReason() {
		return adjustmentReason;
	}

	public void setAdjustmentReason(ReasonCode adjustmentReason) {
		this.adjustmentReason = adjustmentReason;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public RouteControl getRouteControl() {
		return routeControl;
	}

	public void setRouteControl(RouteControl routeControl) {
		this.routeControl = routeControl;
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

	public DTONumber getDTORouteControl() {
		return DTORouteControl;
	}

	public void setDTORouteControl(DTONumber DTORouteControl) {
		this.DTORouteControl = DTORouteControl;
	}

	public DTONumber getDTORouteStop() {
		return DTORouteStop;
	}

	public void setDTORouteStop(DTONumber DTORouteStop) {
		this.DTORouteStop = DTORouteStop;
	}

	public List<InvoiceLine> getInvoiceLines() {
		return invoiceLines;
	}

	public void setInvoiceLines(List<InvoiceLine> invoiceLines) {
		this.invoiceLines = invoiceLines;
	}

	public List<InvoiceAppendix> getAllAppendixes() {
		return allAppendixes;
	}

	public void setAllAppendixes(List<InvoiceAppendix> allAppendixes) {
		this.allAppendixes = allAppendixes;
	}

	public List<InvoiceHeaderCurrency> getAllInvoiceHeaderCurrencies() {
		return allInvoiceHeaderCurrencies;
	}

	public void setAllInvoiceHeaderCurrencies(List<InvoiceHeaderCurrency> allInvoiceHeaderCurrencies) {
		this.allInvoiceHeaderCurrencies = allInvoiceHeaderCurrencies;
	}

	public List<DTOContractPONumber> getContractPOList() {
		return contractPOList;
	}

	public void setContractPOList(List<DTOContractPONumber> contractPOList) {
		this.contractPOList = contractPOList;
	}

	public long getInvoiceJobScheduleID() {
		return invoiceJobScheduleID;
	}

	public void setInvoiceJobScheduleID(long invoiceJobScheduleID) {
		this.invoiceJobScheduleID = invoiceJobScheduleID;
	}

	public ClientInvoiceHeader getInvoiceHeaderClient() {
		return invoiceHeaderClient;
	}

	public void setInvoiceHeaderClient(ClientInvoiceHeader invoiceHeaderClient) {
		this.invoiceHeaderClient = invoiceHeaderClient;
	}

	/** The jobs that a finalized invoice may or may not go through. */
	public enum ALLOWABLE_FOR {
		finalizeRevenueInvoices
	}

	/**
	 * Removes from the list the invoices that may not go through the given job: revenue invoices are
	 * finalized once only, so the already finalized ones (a print date set) are left out.
	 */
	public static void filterAllowableFor(List<InvoiceHeader> invoices, ALLOWABLE_FOR allowableFor) {
		if (invoices == null) {
			return;
		}
		if (allowableFor == ALLOWABLE_FOR.finalizeRevenueInvoices) {
			// Needs a modifiable list, since removeIf changes it in place. Null entries are
			// dropped as well as already printed ones. With a null allowableFor the list is left
			// as it is.
			invoices.removeIf(ih -> ih == null || ih.getPrintDate() != null);
		}
	}

	public void setInvoiceNumber(Long invoiceNumber) {
		// A null number becomes 0, the same number a credit copy starts with.
		this.invoiceNumber = invoiceNumber == null ? 0 : invoiceNumber;
	}

	/** A credit copy: a new invoice (no ID, no number) with the same customer, period and lines, amounts negated. */
	public PersistentObject makeCreditCopy() {
		// Includes the lines; makeCreditCopy(false) gives the header alone.
		return makeCreditCopy(true);
	}

	public PersistentObject makeCreditCopy(boolean withLines) {
		// makeCopy comes from PersistentObject, and every field that must differ from the original
		// is reset below.
		InvoiceHeader copy = (InvoiceHeader) makeCopy();
		// Takes neither the original's row ID nor its invoice number, and clears print and payment
		// state so the credit starts unprinted and unpaid.
		copy.setID(-1);
		copy.setInvoiceNumber(0L);
		copy.setPrintDate(null);
		copy.setExternalPrintDate(null);
		copy.setAlreadyPaid(false);
		copy.setPaidAmount(null);
		copy.setCreditedInvoiceHeader(this);
		// Every header amount is negated; for example, a total excluding VAT of 120.00 becomes
		// −120.00.
		copy.setPayThisAmount(-payThisAmount);
		copy.setPreBilledAmount(-preBilledAmount);
		copy.setCreditLimitAmount(-creditLimitAmount);
		copy.setRoundingAmount(-roundingAmount);
		copy.setTotalAmountExclVAT(-totalAmountExclVAT);
		// Fresh lists, so the copy neither shares nor repeats the original's appendixes and
		// currency amounts.
		copy.setAllAppendixes(new ArrayList<>());
		copy.setAllInvoiceHeaderCurrencies(new ArrayList<>());
		// Without lines the copy gets an empty list; with lines it gets negated copies marked as
		// new.
		copy.setInvoiceLines(withLines ? makeCreditInvoiceLines(invoiceLines, true) : new ArrayList<>());
		// Points each copied line at the copy, so the credit's lines do not refer back to the
		// original header.
		for (InvoiceLine il : copy.getInvoiceLines()) {
			il.setInvoiceHeader(copy);
		}
		return copy;
	}

	/** Copies of the lines with their amounts negated; new lines (no ID) when asNew. */
	public static List<InvoiceLine> makeCreditInvoiceLines(List<InvoiceLine> lines, boolean asNew) {
		List<InvoiceLine> credit = new ArrayList<>();
		if (lines == null) {
			return credit;
		}
		for (Iterator<InvoiceLine> it = lines.iterator(); it.hasNext();) {
			// Works on a copy of each line, so the negation below changes the copy's amount. A
			// line of 15.00 gives a credit line of −15.00.
			InvoiceLine line = (InvoiceLine) it.next().makeCopy();
			// Only new lines lose their ID and get flag 'I'. With asNew false the copies keep the
			// ID and flag they were copied with.
			if (asNew) {
				line.setID(-1);
				line.setDbFlag('I');
			}
			// Negates each line amount.
			line.setAmount(-line.getAmount());
			credit.add(line);
		}
		return credit;
	}

	/** New copies (no ID) of the line details, for the credit invoice's line. */
	public static List makeCreditInvoiceLineDetails(List details, InvoiceHeader creditInvoiceHeader) {
		// A null list gives an empty list.
		List credit = new ArrayList();
		if (details == null) {
			return credit;
		}
		for (Object detail : details) {
			// PersistentObject details are copied with ID −1. Any other object goes into the
			// result as the same instance.
			if (detail instanceof PersistentObject) {
				PersistentObject copy = (PersistentObject) ((PersistentObject) detail).makeCopy();
				copy.setID(-1);
				credit.add(copy);
			} else {
				credit.add(detail);
			}
		}
		return credit;
	}

	public obvatia.dto.billing.DTODebtor getDTODebtor() {
		return dTODebtor;
	}

	public void setDTODebtor(obvatia.dto.billing.DTODebtor dTODebtor) {
		this.dTODebtor = dTODebtor;
	}
}
