/*
 * Records the outcome of a sterilization run for carts of OR packs: a confirmation or one of three
 * rejections (cancel, resterilize, unload). Each public entry point first stores one sterilization
 * run and then walks the packs of every given cart. For each pack it writes a sterile record with
 * fresh expiry dates, creates scans and updates the cart. Behaviour switches to deposit handling
 * when the ORS deposit module is present and the current business unit has a sterile deposit
 * location set. All locale, workstation and business unit data come from the session captured at
 * construction.
 */
package obvatia.bl.ors;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.Employee;
import obvatia.bl.product.Product;
import obvatia.bl.product.TreatmentType;
import obvatia.bl.scan.Scan;
import obvatia.bl.scan.TreatmentScan;
import obvatia.bl.scan.TreatmentScanCharacteristic;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.ors.PDCart;
import obvatia.dal.ors.PDProductORPack;
import obvatia.dal.ors.PDSterilizationRun;
import obvatia.dal.ors.PDUniqueORPack;
import obvatia.dal.ors.PDUniqueORPackSterile;
import obvatia.dal.scan.PDScan;
import obvatia.dal.scan.PDTreatmentScan;
import obvatia.dal.scan.PDTreatmentScanCharacteristic;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSStringUtils;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope makes each lookup create a new instance, so the session read in the constructor
 * is the one current when the bean was obtained.
 */
@Service
@Scope("prototype")
public class ConfirmSterilizationProcessing implements IConfirmSterilizationProcessing, MethodObject {
	/**
	 * Read once in the constructor and used for every status and stay lookup, scan creation and
	 * business unit check.
	 */
	private Session session;
	private PDSterilizationRun pdSterilizationRun;
	private PDUniqueORPack pdUniqueORPack;
	private PDUniqueORPackSterile pdUniqueORPackSterile;
	private PDCart pdCart;
	private PDUniqueItem pdUniqueItem;
	private PDScan pdScan;
	private PDTreatmentScan pdTreatmentScan;
	private PDTreatmentScanCharacteristic pdTreatmentScanCharacteristic;
	private AppServerCache appServerCache;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	private PDProductORPack pdProductORPack;

	public ConfirmSterilizationProcessing() {
		session = ServerSessionMgr.getCurrentSession();
	}

	/**
	 * Bestätigt eine Sterilisation von einem Wagen und gibt die erstellte Sterilisation Run ID zurück
	 */
	public long confirmSterilization(ArrayList carts, ArrayList characteristics, long sterilizerID, String chargeNr, long treatmentTypeID, long employeeID) throws ServerArchipelException {
		// A null or empty cart list creates no run and returns -1. Otherwise one run is created
		// before the loop, so all carts share the same run ID.
		if (carts != null && !carts.isEmpty()) {
			long sterilizationRunID = createSterilizationRun(sterilizerID, chargeNr, treatmentTypeID, -1, employeeID, 1);
			Iterator<CartInfo> itCart = carts.iterator();
			while(itCart.hasNext()) {
				CartInfo cartInfo = itCart.next();
				// Each cart runs in its own try, so a failing cart is handed to the exception
				// handler and the remaining carts are still processed. The run ID is returned even
				// if some carts failed. The timestamp is taken anew for each cart.
				try {
					processSterilizationCart(cartInfo, chargeNr, characteristics, employeeID, treatmentTypeID, sterilizationRunID,
							Timestamp.valueOf(LocalDateTime.now()));
				} catch (Exception e) {
					ExceptionHandlerServer.handle(e);
				}
			}
			return sterilizationRunID;
		}

		return -1;
	}

	/**
	 * Packs are processed first and the cart is made available only afterwards. An exception from
	 * the packs therefore leaves the cart status unchanged.
	 */
	public void processSterilizationCart(CartInfo cartInfo, String chargeNr, ArrayList characteristics, long employeeID, long treatmentTypeID, long sterilizationRunID, Timestamp currentTimestampBeforeStartProcessingCarts) throws ServerArchipelException {
		processOneCartConfirmSterilization(cartInfo, chargeNr, characteristics, employeeID, treatmentTypeID, sterilizationRunID, currentTimestampBeforeStartProcessingCarts);
		processSterilizationCart(cartInfo);
	}

	public void processSterilizationCart(CartInfo cartInfo) throws ServerArchipelException {
		updateCartToStatusAvailable(cartInfo);
	}

	/**
	 * Wagen hat nun den Status verfügbar
	 */
	private void updateCartToStatusAvailable(Cart cart) throws ServerArchipelException {
		// The stored cart is loaded before the status, timestamp and workstation are set, so those
		// three fields are written over the loaded record.
		pdCart.loadInfo(cart);
		// The status ID is resolved from a code pair in the session locale.
		// rejectSterilizationCancelPacks uses the same pair.
		long statusIdCartAvaialble = appServerCache.getStatusID("CA", "10", session.getLocale());
		cart.setStatus(new Status(statusIdCartAvaialble));
		cart.setTimestamp(Timestamp.valueOf(LocalDateTime.now()));
		cart.setLastWorkstation(session.getWorkstation());
		pdCart.storeInfo(cart);
	}

	/**
	 * Beim Bestätigen der Sterilisation wird für jedes Pack die Charge aktualisiert,
	 * ein Scan erstellt mit optionaler Treatment Scan oder Characteristic
	 */
	private void processOneCartConfirmSterilization(CartInfo cartInfo, String chargeNr, ArrayList characteristics, long employeeID,
													long treatmentTypeID, long sterilizationRunID,
													Timestamp currentTimestampBeforeStartProcessingCarts) throws ServerArchipelException {
		// Only the packs currently assigned to this cart are processed; a cart without packs
		// produces no scans.
		ArrayList<UniqueORPack> uniqueORPacks = pdUniqueORPack.getORPacksForCart(cartInfo.getID());

		Iterator<UniqueORPack> itPack = uniqueORPacks.iterator();
		while(itPack.hasNext()) {
			UniqueORPack uniqueORPack = itPack.next();
			processUniqueORPackConfirmSterilization(cartInfo, uniqueORPack, chargeNr, characteristics, employeeID,
					treatmentTypeID, sterilizationRunID, currentTimestampBeforeStartProcessingCarts);
		}
	}

	private void processUniqueORPackConfirmSterilization(CartInfo cartInfo, UniqueORPack uniqueORPack, String chargeNr, ArrayList characteristics, long employeeID,
			long treatmentTypeID, long sterilizationRunID, Timestamp currentTimestampBeforeStartProcessingCarts) throws ServerArchipelException {
		// The pack ID is used directly as the unique item ID. updateUniqueOrPack relies on the
		// same identity when it keys on UNIQUEITEM_ID.
		UniqueItem uniqueItem = new UniqueItemNonPool(uniqueORPack.getID());
		pdUniqueItem.load(uniqueItem);

		updateUniqueItem(chargeNr, currentTimestampBeforeStartProcessingCarts, uniqueItem);

		// The producing business unit is written before the sterile record is created.
		// rejectResterilizePack reloads the pack, so it sees these column values.
		updateUniqueOrPack(uniqueORPack);

		// The sterile record stores the cart ID, so it is written before the pack is removed from
		// the cart on the next step.
		rejectResterilizePack(employeeID, sterilizationRunID, currentTimestampBeforeStartProcessingCarts, cartInfo, uniqueORPack);

		pdUniqueORPack.deletePacksForCart(uniqueORPack.getID());

		long transactionTypeID = -1;

		transactionTypeID = 630L;

		// Every confirmed pack gets this scan. It is also the scan that any treatment scan created
		// below is attached to.
		Scan scan = createScan(chargeNr, treatmentTypeID, uniqueItem, transactionTypeID);

		if (characteristics != null && !characteristics.isEmpty()) {
			createTreatmentScanAndTreatmentScanCharacteristic(characteristics, treatmentTypeID, scan);
		}

		// With deposit handling active, a second scan is stored for the same item, carrying the
		// same batch and treatment type.
		if (usesDepositLocations()) {
			//deposit -> transactiontype 62 STERILE
			transactionTypeID = 62L;
			createScan(chargeNr, treatmentTypeID, uniqueItem, transactionTypeID);
		}
	}

	/**
	 * Both conditions must hold. With the module but an empty sterile deposit location, the
	 * non-deposit stay and scans are used.
	 */
	private boolean usesDepositLocations() {
		return hasORSDeposit() && !ABSStringUtils.isEmpty(session.getCurrentBusinessUnit().getDepositLocationSterile());
	}

	public void updateUniqueOrPack(UniqueORPack uniqueORPack) throws ServerArchipelException {
		// Updates the row whose UNIQUEITEM_ID equals the pack ID, setting the current business
		// unit as producer.
		pdUniqueORPack.updateColumn("UNIQUEORPACK", "UNIQUEITEM_ID", Long.valueOf(uniqueORPack.getID()), "PRODUCEDBYBU_ID", Long.valueOf(session.getCurrentBusinessUnit().getID()), 2);

		if (usesDepositLocations()) {
			// Only in deposit mode is the business unit's sterile deposit location written to the
			// pack.
			pdUniqueORPack.updateColumn("UNIQUEORPACK", "UNIQUEITEM_ID", Long.valueOf(uniqueORPack.getID()), "DEPOSITSTOCKLOCATION",
					session.getCurrentBusinessUnit().getDepositLocationSterile(), 2);
		}
	}

	/**
	 * Only the first element of characteristics is read, and it must be a TreatmentScan; callers
	 * guarantee the list is non-empty. Its notes are copied into a new treatment scan linked to
	 * the given scan, dated today.
	 */
	public void createTreatmentScanAndTreatmentScanCharacteristic(ArrayList characteristics, long treatmentTypeID, Scan scan)
			throws ServerArchipelException {
		//TreatmentScan und Characteristic werden neu erstellt
		TreatmentScan t = (TreatmentScan)characteristics.get(0);
		List cha = t.getAllTreatmentScanCharacteristics();
		TreatmentScan ts = new TreatmentScan();
		ts.setNotes(t.getNotes());
		ts.setScan(scan);
		ts.setTreatmentType(new TreatmentType(treatmentTypeID));
		ts.setTreatmentDate(Date.valueOf(LocalDate.now()));
		pdTreatmentScan.create(ts);
		// The passed characteristic objects themselves are re-pointed to the new treatment scan
		// and created again. With several packs, the same objects are created once per pack, each
		// time linked to that pack's treatment scan.
		if (cha != null && !cha.isEmpty()) {
			for (int i = 0; i < cha.size(); i++) {
				TreatmentScanCharacteristic tsc = (TreatmentScanCharacteristic)cha.get(i);
				tsc.setTreatmentScan(ts);
				pdTreatmentScanCharacteristic.create(tsc);
			}
		}
	}

	public Scan createScan(String chargeNr, long treatmentTypeID, UniqueItem uniqueItem, long transactionTypeID) throws ServerArchipelException {
		// The item builds the scan from the user session and transaction type. The batch and
		// treatment type are then overwritten, and the reason code is cleared.
		Scan scan = uniqueItem.makeScan(session.toUserSession(), transactionTypeID);
		scan.setBatchnumber(String.valueOf(chargeNr));
		scan.setTreatmentType(new TreatmentType(treatmentTypeID));
		scan.setReasonCode(null);
		pdScan.create(scan);
		return scan;
	}

	public void updateUniqueItem(String chargeNr, Timestamp currentTimestampBeforeStartProcessingCarts, UniqueItem uniqueItem) throws ServerArchipelException {
		// The previous status and stay are saved before being overwritten, so the item keeps one
		// step of history.
		uniqueItem.setPrevStatus(uniqueItem.getStatus());
		long statusId = appServerCache.getStatusID("OR", "30", session.getLocale());
		uniqueItem.setStatus(new Status(statusId));
		// The same timestamp passed in for the cart is used as the status change date of every
		// pack on that cart.
		uniqueItem.setStatusChangeDate(currentTimestampBeforeStartProcessingCarts);
		uniqueItem.setPrevStay(uniqueItem.getStay());
		long stayId;
		// The stay is chosen by the deposit check, using a different second code for deposit and
		// non-deposit handling.
		if (usesDepositLocations()) {
			stayId = appServerCache.getStayID(3, 45, session.getLocale());
		} else {
			stayId = appServerCache.getStayID(3, 40, session.getLocale());
		}
		uniqueItem.setStay(new Stay(stayId));
		uniqueItem.setBatchNumber(String.valueOf(chargeNr));
		pdUniqueItem.storeInfo(uniqueItem);
	}

	private boolean hasORSDeposit() {
		return systemSettingsAndModulesMgr.hasModule(ABSModules.ORSDEPOSIT);
	}

	/**
	 * Unlike confirmSterilization, this method has no guard: carts must not be null because its
	 * iterator is used directly. A run is created even for an empty list.
	 */
	public long rejectSterilizationCancelPacks(ArrayList carts, long sterilizerID, String chargeNr, long treatmentTypeID, long employeeID, long rejectReasonCodeID)
			throws ServerArchipelException {
		long sterilizationRunID = createSterilizationRun(sterilizerID, chargeNr, treatmentTypeID, rejectReasonCodeID, employeeID, 2);
		// One timestamp is shared by every sterile record and cart update in this call.
		Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
		Iterator itCart = carts.iterator();
		while (itCart.hasNext()) {
			CartInfo cartInfo = (CartInfo)itCart.next();
			ArrayList uniqueORPacks = pdUniqueORPack.getORPacksForCart(cartInfo.getID());
			Iterator itPack = uniqueORPacks.iterator();
			while (itPack.hasNext()) {
				UniqueORPack uniqueORPack = (UniqueORPack)itPack.next();

				rejectResterilizePack(employeeID, sterilizationRunID, timestamp, cartInfo, uniqueORPack);

				// The pack is canceled with the reject reason, the employee and the batch, after
				// its sterile record has been written.
				cancelSterilizationPack(chargeNr, employeeID, rejectReasonCodeID, uniqueORPack);

				// The cart update sits inside the pack loop, so it is repeated once per pack. A
				// cart with no packs keeps its old status.
				Cart cart = new Cart(cartInfo.getID());
				pdCart.loadInfo(cart);
				long statusId = appServerCache.getStatusID("CA", "10", session.getLocale());
				cart.setStatus(new Status(statusId));
				cart.setTimestamp(timestamp);
				cart.setLastWorkstation(session.getWorkstation());
				pdCart.storeInfo(cart);
			}
		}
		return sterilizationRunID;
	}

	public void cancelSterilizationPack(String chargeNr, long employeeID, long rejectReasonCodeID, UniqueORPack uniqueORPack) throws ServerArchipelException {
		pdUniqueORPack.cancelPack(uniqueORPack.getID(), rejectReasonCodeID, employeeID, String.valueOf(chargeNr), 2);
	}

	public long rejectSterilizationResterilize(ArrayList carts, long sterilizerID, String chargeNr, long treatmentTypeID, long employeeID, long rejectReasonCodeID)
			throws ServerArchipelException {
		// Action 3 stores a rejected run with the reason code, as described for
		// createSterilizationRun.
		long sterilizationRunID = createSterilizationRun(sterilizerID, chargeNr, treatmentTypeID, rejectReasonCodeID, employeeID, 3);
		Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
		Iterator itCart = carts.iterator();
		while (itCart.hasNext()) {
			CartInfo cartInfo = (CartInfo)itCart.next();
			ArrayList uniqueORPacks = pdUniqueORPack.getORPacksForCart(cartInfo.getID());
			Iterator itPack = uniqueORPacks.iterator();
			while (itPack.hasNext()) {
				UniqueORPack uniqueORPack = (UniqueORPack)itPack.next();

				rejectResterilizePack(employeeID, sterilizationRunID, timestamp, cartInfo, uniqueORPack);

				// Unlike the confirmation path, the scan is built from the pack itself and carries
				// the reject reason code. The pack stays on its cart.
				Scan scan = uniqueORPack.makeScan(session.toUserSession(), 631L);
				scan.setBatchnumber(String.valueOf(chargeNr));
				scan.setTreatmentType(new TreatmentType(treatmentTypeID));
				scan.setReasonCode(new ReasonCode(rejectReasonCodeID));
				pdScan.create(scan);
			}
		}
		return sterilizationRunID;
	}

	public void rejectResterilizePack(long employeeID, long sterilizationRunID, Timestamp timestamp, CartInfo cartInfo, UniqueORPack uniqueORPack)
			throws ServerArchipelException {
		pdUniqueORPack.load(uniqueORPack);
		createUniqueORPackSterile(uniqueORPack, employeeID, timestamp, sterilizationRunID, cartInfo.getID());
	}

	public long rejectSterilizationUnloadCart(ArrayList carts, long sterilizerID, String chargeNr, long treatmentTypeID, long employeeID, long rejectReasonCodeID)
			throws ServerArchipelException {
		// Action 4 marks the run as rejected. Each pack is then recorded, scanned and taken off
		// its cart.
		long sterilizationRunID = createSterilizationRun(sterilizerID, chargeNr, treatmentTypeID, rejectReasonCodeID, employeeID, 4);
		Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
		Iterator itCart = carts.iterator();
		while (itCart.hasNext()) {
			CartInfo cartInfo = (CartInfo)itCart.next();
			ArrayList uniqueORPacks = pdUniqueORPack.getORPacksForCart(cartInfo.getID());
			Iterator itPack = uniqueORPacks.iterator();
			while (itPack.hasNext()) {
				UniqueORPack uniqueORPack = (UniqueORPack)itPack.next();

				pdUniqueORPack.load(uniqueORPack);
				// The batch is set on the loaded pack before the sterile record is created.
				// setUniqueItemExpirationDate does not store the batch itself.
				uniqueORPack.setBatchNumber(String.valueOf(chargeNr));
				createUniqueORPackSterile(uniqueORPack, employeeID, timestamp, sterilizationRunID, cartInfo.getID());

				// This scan carries only the reason code; no batch or treatment type is set on it
				// here.
				Scan scan = uniqueORPack.makeScan(session.toUserSession(), 633L);
				scan.setReasonCode(new ReasonCode(rejectReasonCodeID));
				pdScan.create(scan);

				rejectUnloadCart(employeeID, uniqueORPack);

				// Only the timestamp and workstation are refreshed, and this happens once per
				// pack. The cart status is left as loaded.
				updateCart(timestamp, cartInfo);
			}
		}
		return sterilizationRunID;
	}

	public void rejectUnloadCart(long employeeID, UniqueORPack uniqueORPack) throws ServerArchipelException {
		pdUniqueORPack.unloadFromCart(uniqueORPack.getID(), employeeID);
	}

	public void updateCart(Timestamp timestamp, CartInfo cartInfo) throws ServerArchipelException {
		Cart cart = new Cart(cartInfo.getID());
		pdCart.loadInfo(cart);
		cart.setTimestamp(timestamp);
		cart.setLastWorkstation(session.getWorkstation());
		pdCart.storeInfo(cart);
	}

	/**
	 * Erstellt einen Sterilisation Run für Bestätigen (1), Abbrechen (2), Resterilisieren (3) oder Wagen entladen (4)
	 */
	public long createSterilizationRun(long sterilizerID, String chargeNr, long treatmentTypeID, long rejectReasonCodeID, long employeeID, int action)
			throws ServerArchipelException {
		//von treatmenttype ID zu cooldowntime (Format HHMM)
		int coolDownTime = 0;

		// The cool-down stays 0 unless the treatment type ID is positive, so the end time then
		// equals the start time.
		if (treatmentTypeID > 0) {
			coolDownTime = Math.toIntExact(HelperService.getIDByCode(
					"TREATMENTTYPE", "TREATMENTTYPE_ID", "COOLDOWNTIME", Long.valueOf(treatmentTypeID)));
		}

		LocalDateTime coolDownStartTime = LocalDateTime.now();
		SterilizationRun sterilizationRun = new SterilizationRun();
		sterilizationRun.setSterilizer(new Sterilizer(sterilizerID));
		sterilizationRun.setChargeNumber(chargeNr);
		sterilizationRun.setBusinessUnit(session.getCurrentBusinessUnit());
		sterilizationRun.setEmployee(new Employee(employeeID));
		sterilizationRun.setTreatmentType(new TreatmentType(treatmentTypeID));

		// Any action other than 1 to 4 stores the run without a status, reject fields or
		// sterilization timestamp.
		switch(action) {
			case 1:
				sterilizationRun.setRejectReasonCode(null);
				sterilizationRun.setSterilizationTimestamp(Timestamp.valueOf(LocalDateTime.now()));
				sterilizationRun.setStatus(1);
				sterilizationRun.setCoolDownStartTime(Timestamp.valueOf(coolDownStartTime));
				// HHMM is split by 100: for example, 130 gives 1 hour and 30 minutes. A value such
				// as 90 gives 0 hours and 90 minutes, which also ends 1.5 hours after the start.
				sterilizationRun.setCoolDownEndTime(Timestamp.valueOf(coolDownStartTime.plus(Duration.ofHours(coolDownTime / 100).plusMinutes(coolDownTime % 100))));
				break;
			case 2:
			case 3:
			case 4:
				// For every rejection the employee moves to the reject employee field and the
				// sterilization timestamp is cleared. The reject date holds only today's date.
				sterilizationRun.setRejectReasonCode(new ReasonCode(rejectReasonCodeID));
				sterilizationRun.setSterilizationTimestamp(null);
				sterilizationRun.setEmployee(null);
				sterilizationRun.setRejectEmployee(new Employee(employeeID));
				sterilizationRun.setRejectTimestamp(Date.valueOf(LocalDate.now()));
				sterilizationRun.setStatus(2);
				break;
			default:
		}

		pdSterilizationRun.create(sterilizationRun);
		// The ID is read after create, so it is whatever the persistence call set on the run
		// object.
		return sterilizationRun.getID();
	}

	public void createUniqueORPackSterile(UniqueORPack uniqueORPack, long employeeID, Timestamp timestamp, long sterilizationRunID, long cartID)
			throws ServerArchipelException {
		// The sterile record uses the pack ID as its own ID and links the run and cart by ID only.
		UniqueORPackSterile uniqueORPackSterile = new UniqueORPackSterile(uniqueORPack.getID());
		uniqueORPackSterile.setUniqueItem(uniqueORPack);
		uniqueORPackSterile.setSterilizationEmployee(new Employee(employeeID));
		uniqueORPackSterile.setSterilizationTimestamp(timestamp);
		uniqueORPackSterile.setSterilizationRun(new SterilizationRun(sterilizationRunID));
		uniqueORPackSterile.setCart(new Cart(cartID));
		// Expiry dates are computed and stored on the pack before the sterile record is created.
		setUniqueItemExpirationDate(uniqueORPack);
		pdUniqueORPackSterile.create(uniqueORPackSterile);
	}

	private void setUniqueItemExpirationDate(UniqueORPack uniqueORPack) throws ServerArchipelException {
		// A pack without a product gets the maximum date for both expiry fields.
		if (uniqueORPack.getProduct() != null) {
			long productId = uniqueORPack.getProduct().getID();
			ProductORPack productORPack = new ProductORPack(productId);
			// A failed product load stops the processing, so no expiry dates are set from
			// default values.
			try {
				pdProductORPack.loadProductAndProductORPackForPrintLabels(productId, new Product(productId), productORPack);
			} catch (SQLException e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "");
				throw new ServerArchipelException(e.getMessage());
			}
			// A product that is not sterile gets the maximum date. Otherwise both dates come from
			// its expiration code applied to the current date, or null if it has no code.
			if (productORPack.getSterile() == 0) {
				uniqueORPack.setExpirationDate(ABSDateUtils.getABSMaxDate());
				uniqueORPack.setStockExpirationDate(ABSDateUtils.getABSMaxDate());
			} else {
				uniqueORPack.setExpirationDate(productORPack.getExpirationCode() != null ? productORPack.getExpirationCode().getExpirationDate(
						new Date(Timestamp.valueOf(LocalDateTime.now()).getTime())) : null);
				uniqueORPack.setStockExpirationDate(productORPack.getExpirationCode() != null ? productORPack.getExpirationCode().getExpirationDate(
						new Date(Timestamp.valueOf(LocalDateTime.now()).getTime())) : null);
			}
		} else {
			uniqueORPack.setExpirationDate(ABSDateUtils.getABSMaxDate());
			uniqueORPack.setStockExpirationDate(ABSDateUtils.getABSMaxDate());
		}

		// Storing the expiry dates is only logged on failure, so the sterile record is still
		// created afterwards.
		try {
			// The two expiry values are stored by separate calls. If the first fails, the second
			// is skipped, the error is only logged, and the sterile record is still created.
			pdUniqueORPack.storeExpirationDate(uniqueORPack);
			pdUniqueORPack.storeStockExpirationDate(uniqueORPack);
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
	}

}
