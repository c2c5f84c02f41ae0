/*
 * Holds one contract customer's install date with the contract code and customer number that
 * identify it. It is a Serializable bean with plain accessors and no logic.
 */
package obvatia.dto.invgen;

import java.io.Serializable;
import java.sql.Date;

/** The install date of the contract customer line of an invoice, with its contract and customer. */
public class ContractCustomerInstallDateDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The two long values default to 0 when not set.
	 */
	private long contractCustomerID;
	/**
	 * installDate is a java.sql.Date, not a java.util.Date, so callers must pass the SQL type. It
	 * is null until set.
	 */
	private Date installDate;
	private String contractCode;
	private long customerNumber;

	public long getContractCustomerID() {
		return contractCustomerID;
	}

	public void setContractCustomerID(long contractCustomerID) {
		this.contractCustomerID = contractCustomerID;
	}

	public Date getInstallDate() {
		return installDate;
	}

	public void setInstallDate(Date installDate) {
		this.installDate = installDate;
	}

	public String getContractCode() {
		return contractCode;
	}

	public void setContractCode(String contractCode) {
		this.contractCode = contractCode;
	}

	public long getCustomerNumber() {
		return customerNumber;
	}

	public void setCustomerNumber(long customerNumber) {
		this.customerNumber = customerNumber;
	}
}
