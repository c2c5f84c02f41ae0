/*
 * Holds what is needed to email one delinquency letter: customer ID and number, business unit ID,
 * language code and report file name. It is built either empty and filled through setters, or all
 * at once by the five-argument constructor.
 */
package obvatia.dtos.message;

public class EmailDelinquencyLetterDTO {
	private long customerID;
	private long customerNumber;
	private long businessUnitID;
	private String languageCode;
	private String reportFileName;
	
	public EmailDelinquencyLetterDTO() {
	}
	
	/**
	 * Argument order is customerID, customerNumber, businessUnitID, languageCode, reportFileName.
	 * The first three are all longs, so passing them in the wrong order still compiles and stores
	 * them in the wrong fields.
	 */
	public EmailDelinquencyLetterDTO(long customerID,long customerNumber, long businessUnitID, String languageCode, String reportFileName) {
		this.customerID=customerID;
		this.customerNumber=customerNumber;
		this.businessUnitID=businessUnitID;
		this.reportFileName=reportFileName;
		this.languageCode=languageCode;
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public long getBusinessUnitID() {
		return businessUnitID;
	}

	public void setBusinessUnitID(long businessUnitID) {
		this.businessUnitID = businessUnitID;
	}

	public String getReportFileName() {
		return reportFileName;
	}

	public void setReportFileName(String reportFileName) {
		this.reportFileName = reportFileName;
	}

	public String getLanguageCode() {
		return languageCode;
	}

	public void setLanguageCode(String languageCode) {
		this.languageCode = languageCode;
	}

	public long getCustomerNumber() {
		return customerNumber;
	}

	public void setCustomerNumber(long customerNumber) {
		this.customerNumber = customerNumber;
	}
	
	
}
