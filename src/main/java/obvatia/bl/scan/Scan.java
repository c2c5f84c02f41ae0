/*
 * A persistent record of one scan of an item: where it was made (business unit, scan station),
 * which item, product, size and wearer it concerns, the stay before and after, the transaction
 * type, status, reason and quality grade, and when (timestamp, day, week, year). It only holds
 * values. ScanProcedures fills its batch number, timestamp, route, stay and reason code after
 * UniqueItem.makeScan builds it and before PDScan stores it.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.product.TreatmentType;
import obvatia.bl.product.WashingProcess;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

public class Scan extends PersistentObject {

	/**
	 * Flag answers given at the scan, as pairs of id and response; null until set.
	 */
	private List<ScanFlagVO> allFlags;
	/**
	 * ScanProcedures.bookScan sets it to the session's current batch number, and processOutScan to
	 * the batch given or else the session's. It stays null when neither exists.
	 */
	private String batchnumber;
	private BusinessUnit businessUnit;
	private CustomerLink customerLink;
	private boolean customerOwned;
	private int dayNo;
	private int daysLate;
	private DistributionPointLink distributionPointLink;
	private Date issueDate;
	private Stay prevStay;
	private String primaryID;
	private ProductLink productLink;
	private QualityGrade qualityGrade;
	/**
	 * processOutScan sets it only when its reason code id is above 0; otherwise it stays as
	 * makeScan left it.
	 */
	private ReasonCode reasonCode;
	/**
	 * processOutScan sets it to the route of the outscan, which may be null.
	 */
	private Route route;
	private int scanDateOffset;
	private String scanStation;
	/**
	 * bookScan sets it to the session's inscan date while the session books on that date, and
	 * otherwise to the current time. processOutScan does not set it.
	 */
	private Timestamp scanTimestamp;
	private String secondaryID;
	private SizeDefinitionLink sizeDefinitionLink;
	private Status status;
	/**
	 * processOutScan sets it after bookScan has moved the item, so it holds the item's new stay.
	 */
	private Stay stay;
	/**
	 * ScanProcedures passes these transaction type ids to makeScan: 1 inscan, 2 outscan, 9 undone
	 * outscan, 6 from the repair scan, 8 from the storage scan, 13 from the unrag, 17 from the
	 * stock correction, 18 from returns to stock, 25 from the treatment scan and 40 from the rag.
	 * Other scan types go in under their own number.
	 */
	private TransactionType transactionType;
	private TreatmentType treatmentType;
	private UniqueItemLink uniqueItemLink;
	private WashingProcess washingProcess;
	private WearerEmploymentLink wearerEmploymentLink;
	private int week;
	private int year;

	public Scan() {
		super();
	}

	public Scan(final long id) {
		super(id);
	}

	public List<ScanFlagVO> getAllFlags() {
		return allFlags;
	}

	public void setAllFlags(final List<ScanFlagVO> allFlags) {
		this.allFlags = allFlags;
	}

	public String getBatchnumber() {
		return batchnumber;
	}

	public void setBatchnumber(final String batchnumber) {
		this.batchnumber = batchnumber;
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(final BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public CustomerLink getCustomerLink() {
		return customerLink;
	}

	public void setCustomerLink(final CustomerLink customerLink) {
		this.customerLink = customerLink;
	}

	public boolean isCustomerOwned() {
		return customerOwned;
	}

	public void setCustomerOwned(final boolean customerOwned) {
		this.customerOwned = customerOwned;
	}

	public int getDayNo() {
		return dayNo;
	}

	public void setDayNo(final int dayNo) {
		this.dayNo = dayNo;
	}

	public int getDaysLate() {
		return daysLate;
	}

	public void setDaysLate(final int daysLate) {
		this.daysLate = daysLate;
	}

	public DistributionPointLink getDistributionPointLink() {
		return distributionPointLink;
	}

	public void setDistributionPointLink(final DistributionPointLink distributionPointLink) {
		this.distributionPointLink = distributionPointLink;
	}

	public Date getIssueDate() {
		return issueDate;
	}

	public void setIssueDate(final Date issueDate) {
		this.issueDate = issueDate;
	}

	public Stay getPrevStay() {
		return prevStay;
	}

	public void setPrevStay(final Stay prevStay) {
		this.prevStay = prevStay;
	}

	public String getPrimaryID() {
		return primaryID;
	}

	public void setPrimaryID(final String primaryID) {
		this.primaryID = primaryID;
	}

	public ProductLink getProductLink() {
		return productLink;
	}

	public void setProductLink(final ProductLink productLink) {
		this.productLink = productLink;
	}

	public QualityGrade getQualityGrade() {
		return qualityGrade;
	}

	public void setQualityGrade(final QualityGrade qualityGrade) {
		this.qualityGrade = qualityGrade;
	}

	public ReasonCode getReasonCode() {
		return reasonCode;
	}

	public void setReasonCode(final ReasonCode reasonCode) {
		this.reasonCode = reasonCode;
	}

	public Route getRoute() {
		return route;
	}

	public void setRoute(final Route route) {
		this.route = route;
	}

	public int getScanDateOffset() {
		return scanDateOffset;
	}

	public void setScanDateOffset(final int scanDateOffset) {
		this.scanDateOffset = scanDateOffset;
	}

	public String getScanStation() {
		return scanStation;
	}

	public void setScanStation(final String scanStation) {
		this.scanStation = scanStation;
	}

	public Timestamp getScanTimestamp() {
		return scanTimestamp;
	}

	public void setScanTimestamp(final Timestamp scanTimestamp) {
		this.scanTimestamp = scanTimestamp;
	}

	public String getSecondaryID() {
		return secondaryID;
	}

	public void setSecondaryID(final String secondaryID) {
		this.secondaryID = secondaryID;
	}

	public SizeDefinitionLink getSizeDefinitionLink() {
		return sizeDefinitionLink;
	}

	public void setSizeDefinitionLink(final SizeDefinitionLink sizeDefinitionLink) {
		this.sizeDefinitionLink = sizeDefinitionLink;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(final Status status) {
		this.status = status;
	}

	public Stay getStay() {
		return stay;
	}

	public void setStay(final Stay stay) {
		this.stay = stay;
	}

	public TransactionType getTransactionType() {
		return transactionType;
	}

	public void setTransactionType(final TransactionType transactionType) {
		this.transactionType = transactionType;
	}

	public TreatmentType getTreatmentType() {
		return treatmentType;
	}

	public void setTreatmentType(final TreatmentType treatmentType) {
		this.treatmentType = treatmentType;
	}

	public UniqueItemLink getUniqueItemLink() {
		return uniqueItemLink;
	}

	public void setUniqueItemLink(final UniqueItemLink uniqueItemLink) {
		this.uniqueItemLink = uniqueItemLink;
	}

	public WashingProcess getWashingProcess() {
		return washingProcess;
	}

	public void setWashingProcess(final WashingProcess washingProcess) {
		this.washingProcess = washingProcess;
	}

	public WearerEmploymentLink getWearerEmploymentLink() {
		return wearerEmploymentLink;
	}

	public void setWearerEmploymentLink(final WearerEmploymentLink wearerEmploymentLink) {
		this.wearerEmploymentLink = wearerEmploymentLink;
	}

	public int getWeek() {
		return week;
	}

	public void setWeek(final int week) {
		this.week = week;
	}

	public int getYear() {
		return year;
	}

	public void setYear(final int year) {
		this.year = year;
	}
}
