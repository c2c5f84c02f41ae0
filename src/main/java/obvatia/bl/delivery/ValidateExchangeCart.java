/*
 * Checks a container against the exchange-cart tables with direct SQL through DbUtils before a
 * scan, a clean return, a replacement or a swap back. Each check throws ServerArchipelException
 * with a readable message when a rule fails and returns normally otherwise. The delivery-note
 * check is the exception: it returns a code instead of throwing. Most checks start from
 * activeCart, which finds the lowest active cart id for the container.
 */
package obvatia.bl.delivery;

import obvatia.bl.GenericService;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;

import org.springframework.stereotype.Service;

/** The checks on exchange carts (EXCHANGECART: a container that stands at a customer's distribution point) before they are scanned or replaced. */
@Service
public class ValidateExchangeCart extends GenericService {

	/**
	 * Takes the smallest EXCHANGECART_ID whose row points at the container and whose ACTIVE is 'Y'
	 * or null, since nvl treats null as active. -1 is passed as the fallback, so callers treat any
	 * result of 0 or less as no active cart.
	 */
	private long activeCart(long containerID) throws ServerArchipelException {
		return DbUtils.queryLong(-1, "select min(EXCHANGECART_ID) from EXCHANGECART where CONTAINER_ID = ? and nvl(ACTIVE, 'Y') = 'Y'", containerID);
	}

	/**
	 * The single place that turns a broken rule into ServerArchipelException, so every check stops
	 * at its first failed rule.
	 */
	private static void refuse(String message) throws ServerArchipelException {
		throw new ServerArchipelException(message);
	}

	/** The container must be an active exchange cart (the date and dialog only name the check). */
	public void validateExchangeCart(long containerID, Date date, String dialogName) throws ServerArchipelException {
		// Only the container id is used here; a result of 0 or the -1 fallback both count as no
		// active cart.
		if (activeCart(containerID) <= 0) {
			refuse("The container " + containerID + " is no active exchange cart");
		}
	}

	/** For a clean return the container must be an active exchange cart that is not on a packing note in progress. */
	public void validateExchangeCartForCleanReturn(long containerID) throws ServerArchipelException {
		// The cart check runs first, so a container that is no active cart fails with that message
		// before the packing-note query runs.
		validateExchangeCart(containerID, null, null);
		// Counts the packing notes that hold this container and whose status code is '10' or '20'.
		// Any count above 0 blocks the return.
		if (DbUtils.queryLong(0, "select count(*) from PACKINGNOTECONTAINER PNC, PACKINGNOTE PN, STATUS S where PN.PACKINGNOTE_ID = PNC.PACKINGNOTE_ID and S.STATUS_ID = PN.STATUS_ID"
				+ " and S.CODE in ('10', '20') and PNC.CONTAINER_ID = ?", containerID) > 0) {
			refuse("The exchange cart " + containerID + " is on a packing note in progress");
		}
	}

	/** A replacing container must not be another active exchange cart, nor already replace one. */
	public void validateExchangeCartForReplacement(long containerID, long exchangeCartID) throws ServerArchipelException {
		// The container may be the cart being replaced itself. If its own active cart id equals
		// exchangeCartID it passes, and any other active cart is refused. Example: container 7 is
		// cart 12, so replacing cart 12 passes and replacing cart 15 fails.
		long cart = activeCart(containerID);
		if (cart > 0 && cart != exchangeCartID) {
			refuse("The container " + containerID + " is an exchange cart itself");
		}
		// An open replacement is one with STATE 0 or null. Rows in any other state do not block
		// reusing the container.
		if (DbUtils.queryLong(0, "select count(*) from EXCHANGECARTREPLACEMENT where REPLACINGCONTAINER_ID = ? and nvl(STATE, 0) = 0", containerID) > 0) {
			refuse("The container " + containerID + " replaces an exchange cart already");
		}
	}

	/** Swapping back: the container must be the one that replaces the exchange cart (an open replacement). */
	public void validateExchangeCartForSwapBack(long containerID, long exchangeCartID) throws ServerArchipelException {
		// Both ids must match the same open replacement row. A container that replaces a different
		// cart, or a replacement with a non-zero STATE, gives a count of 0 and is refused.
		if (DbUtils.queryLong(0, "select count(*) from EXCHANGECARTREPLACEMENT where EXCHANGECART_ID = ? and REPLACINGCONTAINER_ID = ? and nvl(STATE, 0) = 0", exchangeCartID,
				containerID) == 0) {
			refuse("The container " + containerID + " does not replace the exchange cart " + exchangeCartID);
		}
	}

	/** For the container on the note: 0 fit, 1 no active exchange cart, 2 the exchange cart of another customer or distribution point. */
	public int validateExchangeCartFromDeliveryNote(PackingNote packingNote, Container container) throws ServerArchipelException {
		// Returns codes instead of throwing, so the caller decides how to treat each outcome.
		long cart = activeCart(container.getID());
		if (cart <= 0) {
			return 1;
		}
		// A cart with no customer or no distribution point set fits any note on that side;
		// otherwise each must equal the note's. Example: a cart of customer 5 with no point gives
		// 0 for a note of customer 5 at any point, but 2 for customer 6.
		return DbUtils.queryLong(0, "select count(*) from EXCHANGECART EC, PACKINGNOTE PN where EC.EXCHANGECART_ID = ? and PN.PACKINGNOTE_ID = ?"
				+ " and (EC.CUSTOMER_ID is null or EC.CUSTOMER_ID = PN.CUSTOMER_ID) and (EC.DISTRIBUTIONPOINT_ID is null or EC.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID)",
				cart, packingNote.getID()) > 0 ? 0 : 2;
	}
}
