/*
 * Pairs an invoice, by header ID and invoice number, with its signature: the signer's name, the
 * time of signing and the signature bytes, in a Serializable bean with plain getters and setters.
 */
package obvatia.bl.billing;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * An invoice of a stop with the signature that the customer gave for it.
 */
public class DTOInvoiceWithSignature implements Serializable {

	private long invoiceHeaderID;
	private long invoiceNumber;
	private String signatureName;
	private Timestamp signatureTimestamp;
	/**
	 * The array is stored and returned by reference, so a caller that changes the bytes after
	 * setSignature or getSignature also changes what this object holds.
	 */
	private byte[] signature;

	public long getInvoiceHeaderID() {
		return invoiceHeaderID;
	}

	public void setInvoiceHeaderID(long invoiceHeaderID) {
		this.invoiceHeaderID = invoiceHeaderID;
	}

	public long getInvoiceNumber() {
		return invoiceNumber;
	}

	public void setInvoiceNumber(long invoiceNumber) {
		this.invoiceNumber = invoiceNumber;
	}

	public String getSignatureName() {
		return signatureName;
	}

	public void setSignatureName(String signatureName) {
		this.signatureName = signatureName;
	}

	public Timestamp getSignatureTimestamp() {
		return signatureTimestamp;
	}

	public void setSignatureTimestamp(Timestamp signatureTimestamp) {
		this.signatureTimestamp = signatureTimestamp;
	}

	public byte[] getSignature() {
		return signature;
	}

	public void setSignature(byte[] signature) {
		this.signature = signature;
	}

}
