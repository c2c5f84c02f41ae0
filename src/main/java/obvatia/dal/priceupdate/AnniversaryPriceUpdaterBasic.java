/*
 * Holds what every anniversary updater shares: the resource bundle for its messages, loaded by
 * postConstruct, and the single price object that the process refills for each row. updateLog
 * writes the message followed by the percentage.
 */
package obvatia.dal.priceupdate;

import java.text.DecimalFormat;

import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;

/**
 * The common part of the updaters that raise a kind of price on the anniversary date of its
 * customer: the price object the updater fills from each row, its messages and its log lines.
 *
 * @param <T> the kind of price that the updater raises
 */
public abstract class AnniversaryPriceUpdaterBasic<T> implements IAnniversaryPriceUpdater<T> {

	public static final String BUNDLE_NAME = "AnniversaryPriceUpdate_Res";

	protected ABSResourceBundle resPrice;

	private T price;

	/**
	 * resPrice stays null until this runs, so anything reading messages from it needs
	 * postConstruct called first.
	 */
	public void postConstruct() {
		resPrice = ABSResourceBundle.getBundle(BUNDLE_NAME);
	}

	public T getPrice() {
		return price;
	}

	public void setPrice(T price) {
		this.price = price;
	}

	/** Logs the message of the updater with the percentage by which the prices were raised. */
	@Override
	public void updateLog(ScheduledProcessLogFile pLogFile, double pPerc, String pMessage) throws ServerArchipelException {
		if (pLogFile != null) {
			// A null message falls back to getMessage(). The 0.## pattern shows at most two
			// decimals and drops trailing zeros: 3.0 prints as 3%, and 2.456 as 2.46% in the
			// locale's decimal style.
			pLogFile.addMessageLinePlusNewLine((pMessage == null ? getMessage() : pMessage) + " " + new DecimalFormat("0.##").format(pPerc) + "%");
		}
	}
}
