/*
 * Serializable row naming a contract that uses a price index: the contract's ID, code and
 * description plus a general price list ID, all set through setters after the no-argument
 * constructor.
 */
package obvatia.dto.price;

import java.io.Serializable;

/** A contract that uses a price index. */
public class PriceIndexHistoryInUseByDTO implements Serializable {
	private long contractID;
	private String contractCode;
	private String contractDescription;
	/**
	 * Only the ID, not the price list itself; zero until set.
	 */
	private long generalPriceListID;


    private static final long serialVersionUID = 1L;


    public PriceIndexHistoryInUseByDTO() {
    }

	public long getContractID() {
		return contractID;
	}

	public void setContractID(long contractID) {
		this.contractID = contractID;
	}

	public String getContractCode() {
		return contractCode;
	}

	public void setContractCode(String contractCode) {
		this.contractCode = contractCode;
	}

	public String getContractDescription() {
		return contractDescription;
	}

	public void setContractDescription(String contractDescription) {
		this.contractDescription = contractDescription;
	}

	public long getGeneralPriceListID() {
		return generalPriceListID;
	}

	public void setGeneralPriceListID(long generalPriceListID) {
		this.generalPriceListID = generalPriceListID;
	}
}
