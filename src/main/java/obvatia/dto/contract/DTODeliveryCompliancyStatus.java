/*
 * A serializable pair of a contract product ID and a compliant flag, with a no-argument
 * constructor and plain accessors; the flag is false until set.
 */
package obvatia.dto.contract;

import java.io.Serializable;

/** The delivery frequency compliancy status of a contract product at a customer. */
public class DTODeliveryCompliancyStatus implements Serializable {
	private long contractProductID;
	private boolean compliant;


    private static final long serialVersionUID = 1L;


    public DTODeliveryCompliancyStatus() {
    }

	public long getContractProductID() {
		return contractProductID;
	}

	public void setContractProductID(long contractProductID) {
		this.contractProductID = contractProductID;
	}

	/**
	 * The is prefix makes this the compliant bean property.
	 */
	public boolean isCompliant() {
		return compliant;
	}

	public void setCompliant(boolean compliant) {
		this.compliant = compliant;
	}
}
