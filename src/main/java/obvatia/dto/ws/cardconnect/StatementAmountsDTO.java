/*
 * Holds the open amounts of one invoice on a statement, keyed by the invoice header ID and the
 * invoice number. All three amounts are doubles, set and read through plain accessors with no
 * checks on sign or size.
 */
package obvatia.dto.ws.cardconnect;

/** The open amounts of an invoice of a customer's statement: the amount to pay, of which NSF fees and finance charges. */
public class StatementAmountsDTO {

	private long invoiceHeaderID;
	private long invoiceNumber;
	private double payThisAmount;
	/**
	 * A share that is already inside payThisAmount, like financeChargeAmount, so it must not be
	 * added to that total again.
	 */
	private double notSufficientFundsAmount;
	private double financeChargeAmount;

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

	public double getPayThisAmount() {
		return payThisAmount;
	}

	public void setPayThisAmount(double payThisAmount) {
		this.payThisAmount = payThisAmount;
	}

	public double getNotSufficientFundsAmount() {
		return notSufficientFundsAmount;
	}

	public void setNotSufficientFundsAmount(double notSufficientFundsAmount) {
		this.notSufficientFundsAmount = notSufficientFundsAmount;
	}

	public double getFinanceChargeAmount() {
		return financeChargeAmount;
	}

	public void setFinanceChargeAmount(double financeChargeAmount) {
		this.financeChargeAmount = financeChargeAmount;
	}
}
