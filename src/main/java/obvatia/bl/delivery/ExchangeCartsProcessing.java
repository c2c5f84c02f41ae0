/*
 * Drives an exchange cart through packing, weighing and container swaps, mostly with direct SQL
 * through DbUtils and a database sequence for every new key. lockOrGetPNInProcessAtOtherWS and
 * processExchangeCartForPacking both find the container's current note through
 * openNoteOfContainer, so they agree on which note is open. Weighing builds an unsaved ticket and
 * line in newLine and leaves finding or creating the day's ticket to PDWeighingTicket. The
 * replacement methods only insert or close EXCHANGECARTREPLACEMENT rows and, for a permanent swap,
 * repoint the cart to the new container.
 */
package obvatia.bl.delivery;

import obvatia.bl.GenericService;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.scan.MultiReadExchangeCartCleanReturn;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.DbUtils;
import obvatia.dal.delivery.PDExchangeCart;
import obvatia.dal.delivery.PDWeighingTicket;
import obvatia.dto.DTONumber;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * The processing of exchange carts (EXCHANGECART: a container that stands at a customer's distribution point and is exchanged full for empty).
 * The cart's delivery note has a line per product of the cart's cycle (EXCHANGECARTCYCLE, its quantity to deliver) and the container on it
 * (PACKINGNOTECONTAINER). A replacement (EXCHANGECARTREPLACEMENT) is open (state 0) while a substitute container stands in for the cart, closed
 * (1) when the cart is swapped back, and 2 when the replacing container becomes the cart. The packing status of a cart is EXCHANGECART.PACKINGSTATUS.
 */
@Service
public class ExchangeCartsProcessing extends GenericService {

	/**
	 * pdExchangeCart serves the duplicate-container check and the creation of carts,
	 * pdWeighingTicket stores weighing lines, and appServerCache resolves status codes to IDs.
	 */
	private PDExchangeCart pdExchangeCart;
	private PDWeighingTicket pdWeighingTicket;
	private AppServerCache appServerCache;

	/**
	 * The sequence name is spliced into the SQL text, and every call in this class passes a fixed
	 * literal name. The -1 first argument is the fallback that openNoteOfContainer's contract also
	 * relies on.
	 */
	private static long nextID(String sequence) throws ServerArchipelException {
		return DbUtils.queryLong(-1, "select " + sequence + ".nextval from DUAL");
	}

	/** The cart as stored (customer, distribution point, container). */
	private ExchangeCart load(ExchangeCart exchangeCart) throws ServerArchipelException {
		// Reloads by ID only, so any customer or distribution point set on the passed object is
		// ignored in favour of the stored values.
		return genericLoadInfo(exchangeCart.getID(), ExchangeCart.class);
	}

	/** The open delivery note (status 10) of the container, or -1. */
	private long openNoteOfContainer(long containerID) throws ServerArchipelException {
		// When several status-10 notes list the container, max() picks the one with the highest
		// PACKINGNOTE_ID.
		return DbUtils.queryLong(-1, "select max(PN.PACKINGNOTE_ID) from PACKINGNOTE PN, PACKINGNOTECONTAINER PNC, STATUS S where PNC.PACKINGNOTE_ID = PN.PACKINGNOTE_ID"
				+ " and S.STATUS_ID = PN.STATUS_ID and S.CODE = '10' and PNC.CONTAINER_ID = ?", containerID);
	}

	/** A new delivery note (status 10, today) of the cart's customer and distribution point for the container, with the lines of the cart's cycle. */
	public PackingNote processExchangeCart(long containerId, ExchangeCart exchangeCart) throws ServerArchipelException {
		ExchangeCart ec = load(exchangeCart);
		// The same sequence value serves as the note's ID and, in the insert below, as its
		// NOTENUMBER; for example, value 5012 gives note number 5012.
		long pnID = nextID("SEQ_PACKINGNOTE");
		Date today = new Date(System.currentTimeMillis());
		// One timestamp is shared by the note, every line and the container link, so they carry
		// the same creation time.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// The status ID is looked up for object type PN, code 10, in the session's locale.
		DbUtils.update("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, CUSTOMER_ID, DISTRIBUTIONPOINT_ID, DELIVERYDATE, STATUS_ID, CREATIONTIMESTAMP)"
				+ " values (?, ?, ?, ?, ?, ?, ?)", pnID, pnID, DbUtils.idOf(ec.getCustomer()), DbUtils.idOf(ec.getDistributionPoint()), today,
				appServerCache.getStatusID("PN", "10", getSession().getLocale()), now);
		// Each cycle row becomes one line, in cycle-ID order. QUANTITY (row[3]) fills both
		// TOBEDELIVEREDAMOUNT and DELIVEREDAMOUNT, so a cycle quantity of 20 gives a line with 20
		// to deliver and 20 delivered. A cart with no cycle rows gets a note without lines.
		for (Object[] row : DbUtils.queryRows("select PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, QUANTITY from EXCHANGECARTCYCLE where EXCHANGECART_ID = ?"
				+ " order by EXCHANGECARTCYCLE_ID", ec.getID())) {
			DbUtils.update("insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, TOBEDELIVEREDAMOUNT,"
					+ " DELIVEREDAMOUNT, CREATIONTIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?)", nextID("SEQ_PACKINGNOTELINE"), pnID, row[0], row[1], row[2], row[3], row[3], now);
		}
		// The container is linked as the note's only container, with sequence number 1.
		DbUtils.update("insert into PACKINGNOTECONTAINER (PACKINGNOTECONTAINER_ID, PACKINGNOTE_ID, CONTAINER_ID, SEQUENCENUMBER, TIMESTAMP) values (?, ?, ?, 1, ?)",
				nextID("SEQ_PACKINGNOTECONTAINER"), pnID, containerId, now);
		// Overwrites any earlier PACKINGNOTE_ID on the container with the new note.
		DbUtils.update("update CONTAINER set PACKINGNOTE_ID = ? where CONTAINER_ID = ?", pnID, containerId);
		return genericLoadInfo(pnID, PackingNote.class);
	}

	/** The open delivery note of the cart's container to pack, or a new one. */
	public PackingNote processExchangeCartForPacking(long containerID, ExchangeCart exchangeCart) throws ServerArchipelException {
		// Any ID above 0 counts as an existing note and is loaded. A result of -1 or 0 makes
		// processExchangeCart create a new note for the same container.
		long pnID = openNoteOfContainer(containerID);
		return pnID > 0 ? genericLoadInfo(pnID, PackingNote.class) : processExchangeCart(containerID, exchangeCart);
	}

	/** The clean weighing of the returned cart: a line (gross weight, the container's tare) on the customer's clean weighing ticket of today. */
	public WeighingTicket processExchangeCartFromCleanReturn(List<MultiReadExchangeCartCleanReturn> products, long containerId, ExchangeCart exchangeCart,
			double cleanReturnWeight, int weightDecimals, String weighingSequenceNo) throws ServerArchipelException {
		// The cart is reloaded for its customer and distribution point, and the container for its
		// tare weight.
		ExchangeCart ec = load(exchangeCart);
		Container container = genericLoadInfo(containerId, Container.class);
		// false selects a clean ticket. The measured cleanReturnWeight becomes the gross weight,
		// and the tare comes from the stored container.
		WeighingTicketLine wtl = newLine(ec.getCustomer(), false, cleanReturnWeight, weightDecimals, weighingSequenceNo);
		wtl.setContainer(container);
		wtl.setTareWeight(container.getTareWeight());
		wtl.setDistributionPoint(ec.getDistributionPoint());
		// PDWeighingTicket decides whether the customer's ticket already exists or must be
		// created; the ticket that holds the line is returned.
		return pdWeighingTicket.existOrCreateWeighingTicketAndLine(wtl).getWeighingTicket();
	}

	/** The soil weighing of a department: a line of the weighing category on the customer's soil ticket of today. */
	public WeighingTicket createWeighingTicketAndWTLForSoilWeighing(Customer customer, Department department, long weighingCategoryId, double cleanReturnWeight,
			int weightDecimals, String weighingSequenceNo) throws ServerArchipelException {
		WeighingTicketLine wtl = newLine(customer, true, cleanReturnWeight, weightDecimals, weighingSequenceNo);
		wtl.setDepartment(department);
		// An ID of 0 or below means no category, so the line gets null rather than a
		// WeighingCategory with that ID.
		wtl.setWeighingCategory(weighingCategoryId > 0 ? new WeighingCategory(weighingCategoryId) : null);
		return pdWeighingTicket.existOrCreateWeighingTicketAndLine(wtl).getWeighingTicket();
	}

	/**
	 * Builds objects in memory only; nothing is saved here. soil chooses a soil or a clean ticket.
	 * The weighing date, creation timestamp and weighing timestamp each read the clock separately,
	 * so they can differ by a few milliseconds.
	 */
	private WeighingTicketLine newLine(Customer customer, boolean soil, double grossWeight, int weightDecimals, String weighingSequenceNo) {
		WeighingTicket ticket = new WeighingTicket();
		ticket.setCustomer(customer);
		ticket.setSoilTicket(soil);
		ticket.setWeighingDate(new Date(System.currentTimeMillis()));
		ticket.setCreationTimestamp(new Timestamp(System.currentTimeMillis()));
		WeighingTicketLine wtl = new WeighingTicketLine();
		wtl.setWeighingTicket(ticket);
		wtl.setGrossWeight(grossWeight);
		wtl.setWeightDecimals(weightDecimals);
		wtl.setWeighingSequenceNr(weighingSequenceNo);
		wtl.setWeighingTimestamp(new Timestamp(System.currentTimeMillis()));
		return wtl;
	}

	/** The clean return of a substitute container: the open replacement of the cart is closed (the cart is back). */
	public void processExchangeCartFromCleanReturnSubstitute(long containerId, ExchangeCart exchangeCart) throws ServerArchipelException {
		// Only replacements that are still open (STATE null or 0) for this cart and container are
		// set to 1. A second call therefore changes nothing, and a container with no open
		// replacement updates no rows.
		DbUtils.update("update EXCHANGECARTREPLACEMENT set STATE = 1 where EXCHANGECART_ID = ? and REPLACINGCONTAINER_ID = ? and nvl(STATE, 0) = 0", exchangeCart.getID(),
				containerId);
	}

	/** The new container becomes the cart's container for good (replacement state 2). */
	public void updateContainerForReplacement(long oldContainerId, long newContainerId, ExchangeCart exchangeCart) throws ServerArchipelException {
		// The cart is repointed only if it still holds oldContainerId. The state-2 row is inserted
		// whether or not that update matched a row.
		DbUtils.update("update EXCHANGECART set CONTAINER_ID = ? where EXCHANGECART_ID = ? and CONTAINER_ID = ?", newContainerId, exchangeCart.getID(), oldContainerId);
		DbUtils.update("insert into EXCHANGECARTREPLACEMENT (EXCHANGECARTREPLACEMENT_ID, EXCHANGECART_ID, REPLACINGCONTAINER_ID, STATE) values (?, ?, ?, 2)",
				nextID("SEQ_EXCHANGECARTREPLACEMENT"), exchangeCart.getID(), newContainerId);
	}

	/** A substitute container stands in for the cart (open replacement). */
	public void processSubstituteContainer(long substituteId, ExchangeCart exchangeCart) throws ServerArchipelException {
		// Every call adds a new open row. Two calls for the same substitute give two open rows,
		// which a single closing update then closes together.
		DbUtils.update("insert into EXCHANGECARTREPLACEMENT (EXCHANGECARTREPLACEMENT_ID, EXCHANGECART_ID, REPLACINGCONTAINER_ID, STATE) values (?, ?, ?, 0)",
				nextID("SEQ_EXCHANGECARTREPLACEMENT"), exchangeCart.getID(), substituteId);
	}

	/** The cart is swapped back for the substitute: the open replacement is closed. */
	public void processSubstituteBackContainer(long substituteId, ExchangeCart exchangeCart) throws ServerArchipelException {
		// Runs the same update as a clean return of the substitute, closing its open replacement
		// rows for this cart.
		processExchangeCartFromCleanReturnSubstitute(substituteId, exchangeCart);
	}

	public void updateContainerPackingStatus(ExchangeCart exchangeCart, int status) throws ServerArchipelException {
		// The status number is stored as given, with no range check.
		DbUtils.update("update EXCHANGECART set PACKINGSTATUS = ? where EXCHANGECART_ID = ?", status, exchangeCart.getID());
	}

	/** Creates the cart; a container can be one exchange cart only. */
	public long addExchangeCart(ExchangeCart obj) throws ServerArchipelException {
		// The duplicate check runs only when a container is set; a cart without a container goes
		// straight to create.
		if (obj.getContainer() != null && pdExchangeCart.alreadyExistsExchangeCartForContainer(obj.getContainer().getID())) {
			throw new ServerArchipelException("The container " + obj.getContainer().getID() + " is an exchange cart already");
		}
		return pdExchangeCart.create(obj);
	}

	/**
	 * The open delivery note of the cart's container: when another workstation has it in process, that workstation's ID is returned as the number;
	 * else the note is locked for this workstation and the number is 0. The ID is the note's (-1: none).
	 */
	public DTONumber lockOrGetPNInProcessAtOtherWS(long exchangeCartId) throws ServerArchipelException {
		// Yields -1 when the cart row is missing, so no note lookup is made.
		long containerID = DbUtils.queryLong(-1, "select CONTAINER_ID from EXCHANGECART where EXCHANGECART_ID = ?", exchangeCartId);
		long pnID = containerID > 0 ? openNoteOfContainer(containerID) : -1;
		// No open note: the result is ID -1 with number 0, and nothing is locked.
		if (pnID <= 0) {
			return new DTONumber(-1, 0);
		}
		// Without a session or a workstation, ownWS is -1.
		long ownWS = getSession() != null && getSession().getWorkstation() != null ? getSession().getWorkstation().getID() : -1;
		long otherWS = DbUtils.queryLong(-1, "select INPROCESSATWORKSTATION_ID from PACKINGNOTE where PACKINGNOTE_ID = ?", pnID);
		// A note held by another workstation is not taken over; for example, note 900 held by
		// workstation 7 while this session is on 3 returns (900, 7). A note already held by this
		// workstation is locked again, which refreshes its start time.
		if (otherWS > 0 && otherWS != ownWS) {
			return new DTONumber(pnID, otherWS);
		}
		// A session without a workstation writes null as the holder, leaving the note unclaimed
		// but with a fresh start timestamp.
		DbUtils.update("update PACKINGNOTE set INPROCESSATWORKSTATION_ID = ?, INPROCESSSTARTTIMESTAMP = ? where PACKINGNOTE_ID = ?", ownWS > 0 ? ownWS : null,
				new Timestamp(System.currentTimeMillis()), pnID);
		return new DTONumber(pnID, 0);
	}
}
