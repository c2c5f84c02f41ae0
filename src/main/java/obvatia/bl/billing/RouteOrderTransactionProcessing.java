package obvatia.bl.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.contract.ContractService;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerExtraInfo;
import obvatia.bl.customer.CustomerInternetOptions;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Gender;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.garment.DefaultWearerPrice;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.GarmentService;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.OrderPriority;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.ReplacementRenewal;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmpPrice;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderGenerationResult;
import obvatia.bl.garment.WorkOrderGenerator;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.RaggedItem;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDInvoiceLine;
import obvatia.dal.billing.PDRouteTransaction;
import obvatia.dal.billing.PDRouteTransactionType;
import obvatia.dal.billing.PDStop;
import obvatia.dal.billing.RouteControlProcessor;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerExtraInfo;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDGender;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDProductListPerDistributionPoint;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.garment.PDDefaultWearerPrice;
import obvatia.dal.garment.PDLocker;
import obvatia.dal.garment.PDOrderPriority;
import obvatia.dal.garment.PDReasonCode;
import obvatia.dal.garment.PDWearer;
import obvatia.dal.garment.PDWearerEmployment;
import obvatia.dal.garment.PDWearerInventory;
import obvatia.dal.garment.PDWorkOrder;
import obvatia.dal.garment.ReplacementRenewalProcedure;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.scan.FlagsProcessor;
import obvatia.dal.scan.PDRaggedItem;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dal.scan.PDUniqueItemFixedInfo;
import obvatia.dal.scan.PDUniqueItemFlag;
import obvatia.dal.scan.PDUniqueItemNonPool;
import obvatia.dto.billing.FlagsProcessingDTO;
import obvatia.dto.garment.DTOWoReplacement;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * The process* handlers mostly report failure as returned text rather than by throwing, so the
 * dispatcher can store that text on the transaction and carry on with the next one.
 */
@Service
public class RouteOrderTransactionProcessing implements MethodObject {

	private static final String ERROR = "Error : ";
	private static final String WARNING = "Warning : ";
	private static final String WEARER_TABLE = "WEARER";
	/**
	 * Returned or reported when a transaction's wearer ID no longer resolves in the WEARER table.
	 */
	private static final String WEARER_DOES_NOT_EXIST = "Wearer does not exist anymore.";
	/**
	 * Used as the label for log entries and as the text checkIfProdSizeExistsPerWearer returns
	 * when its check throws.
	 */
	public static final String GENERIC_ERROR = "Error";
	/**
	 * Exact digit count an ID code must have, and nothing else, for isSmartBarcode to accept it.
	 */
	private static final int SMART_BARCODES_LENGTH = 10;

	/**
	 * Source of automatic flags; processWearerModificationPutFlagToAllWearerGarments reads flag 21
	 * from it.
	 */
	protected AppServerCache appServerCache;
	private ContractService contractService;
	private GarmentService garmentService;

	/**
	 * Data-access objects the handlers read and write through. Nothing in this class rolls back an
	 * earlier write when a later step of the same handler fails, so a failing handler can leave
	 * part of its work stored.
	 */
	private PDUniqueItem pdUniqueItem;
	private PDWearer pdWearer;
	private PDProductListPerCustomer pdProductListPerCustomer;
	private PDWearerInventory pdWearerInventory;
	private PDWearerEmployment pdWearerEmployment;
	private PDWorkOrder pdWorkOrder;
	private PDStop pdStop;
	private PDRouteTransaction pdRouteTransaction;
	private PDRouteTransactionType pdRouteTransactionType;
	private PDReasonCode pdReasonCode;
	private PDProductListPerDistributionPoint pdProductListPerDistributionPoint;
	private PDCustomer pdCustomer;
	private PDInvoiceLine pdInvoiceLine;
	private PDPackingNote pdPackingNote;
	private PDOrderPriority pdOrderPriority;
	private PDDistributionPoint pdDistributionPoint;
	private PDInvoiceHeader pdInvoiceHeader;
	private PDLocker pdLocker;
	private PDDefaultWearerPrice pdDefaultWearerPrice;
	private PDUniqueItemNonPool pdUniqueItemNonPool;
	private PDDepartment pdDepartment;
	private PDUniqueItemFixedInfo pdUniqueItemFixedInfo;
	private PDCustomerExtraInfo pdCustomerExtraInfo;
	private PDBusinessUnit pdBusinessUnit;
	private PDUniqueItemFlag pdUniqueItemFlag;
	private PDGender pdGender;
	/**
	 * Its over-all-unique-garment-ID setting chooses which lookup getOverruledUniqueItemByIDCode
	 * uses and whether replacementWhenUiWasRagged searches by business unit.
	 */
	private DatabaseSettingsCache databaseSettingsCache;

	/**
	 * Process maintenance transactions (wearer, product, inventory, fixed quantity adjustments and scanned garments) for the specified route
	 *
	 * @param proxyPL
	 * @param rc     - route control whose transactions have to be processed
	 * @param settlementAndSoilCountProcessing
	 * @param dateRoute
	 */
	public void processRouteOrderTransactions(ProxyCallbackProgressListenerWithLogger proxyPL, RouteControl rc,
			SettlementAndSoilCountProcessing settlementAndSoilCountProcessing, Date dateRoute) {
		// Looked up once per run and passed through both passes; type 752 transactions are handed
		// to it.
		final ProcessPaymentTransForArTransShadow processPaymentTransForArTransShadow = getBean(ProcessPaymentTransForArTransShadow.class);

		List<RouteTransaction> approvedRouteTransactions = null;
		try {
			// get all approved and not yet processed maintenance route transactions of given route
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("ROUTECONTROL_ID", 1, Long.valueOf(rc.getID()), 9);
			sc.addCondition("approvalStatus", 1, Long.valueOf(1L), 9);
			sc.addCondition("processedStatus", 1, Long.valueOf(0L), 9);
			approvedRouteTransactions = pdRouteTransaction.getRouteOrderTransactionsForProcessing(sc);

			if (proxyPL != null) {
				// One bar step per transaction, counted inside processRouteAssistantTransaction,
				// plus one for the final step after the rejected-transaction update.
				proxyPL.setNoOfSubunitsBar(approvedRouteTransactions.size() + 1);
			}

			// Today without time; serves as the fallback driving date and as the upper bound for
			// dateForUpdate.
			final Date currentDate = Date.valueOf(LocalDate.now());

			Date dateForUpdate = null;
			// dateForUpdate is the route date capped at today: a route dated tomorrow gives today,
			// a route dated last week keeps its own date, and no route date leaves it null.
			if (dateRoute != null) {
				dateForUpdate = dateRoute.after(currentDate) ? currentDate : dateRoute;
			}

			// With no transactions, the driving date lookup and both passes are skipped, but the
			// rejected transactions of the route control are still updated below.
			if (approvedRouteTransactions != null && !approvedRouteTransactions.isEmpty()) {
				// Get driving date
				final Date drivingDate = getDrivingDate(rc.getID(), currentDate, proxyPL);

				// partitioningBy always yields both keys: true holds the type 314 transactions and
				// false all others, each in their original order.
				final Optional<Map<Boolean, List<RouteTransaction>>> modifyWearerInventory = Optional.ofNullable(approvedRouteTransactions.stream()
						.collect(Collectors.partitioningBy((final RouteTransaction routeTrans) -> routeTrans.getRouteTransactionType().getID() == 314L)));

				// If there is an error in the first process that should stop the entire process, stop.
				if (hasAnError(proxyPL, settlementAndSoilCountProcessing, processPaymentTransForArTransShadow, drivingDate, modifyWearerInventory, currentDate, dateForUpdate))
					return;
			}

			// Update the status of the already processed transactions
			pdRouteTransaction.processRejectedTransForRouteControl(rc.getID());

			if (proxyPL != null) {
				proxyPL.incrementSubUnitsBar();
			}

		} catch (Exception e) {
			// Any exception from the selection or from either pass ends the run here; it is
			// reported and logged, not rethrown.
			if (proxyPL != null) {
				proxyPL.setErrorMessage("\t\t" + e.getMessage());
			}
			ExceptionHandlerServer.writeExceptionToLog(e, "");
		}
	}

	/**
	 * Returns true when a pass stops early. The type 314 pass runs first, and because of the
	 * short-circuiting ||, the pass over all other types runs only when the first one returned
	 * true. Both passes are run with isCalledFromSettlement set to true.
	 */
	public boolean hasAnError(final ProxyCallbackProgressListenerWithLogger proxyPL, final SettlementAndSoilCountProcessing settlementAndSoilCountProcessing,
			final ProcessPaymentTransForArTransShadow processPaymentTransForArTransShadow,
			final Date drivingDate, final Optional<Map<Boolean, List<RouteTransaction>>> modifyWearerInventory, final Date currentDate, final Date dateForUpdate)
			throws ServerArchipelException {

		// A missing map means there is nothing to process, which counts as no error.
		if (!modifyWearerInventory.isPresent())
			return false;

		// Process the transactions needed for wearer inventory modification
		return !processRouteAssistantTransaction(proxyPL, settlementAndSoilCountProcessing, processPaymentTransForArTransShadow,
				drivingDate, modifyWearerInventory.get().get(true), currentDate, dateForUpdate, true)
				// Process the regular transactions
				|| !processRouteAssistantTransaction(proxyPL, settlementAndSoilCountProcessing, processPaymentTransForArTransShadow,
						drivingDate, modifyWearerInventory.get().get(false), currentDate, dateForUpdate, true);
	}

	/**
	 * Handles the given transactions in list order and returns false only when a transaction's
	 * customer or stop cannot be loaded, leaving the rest unprocessed; any other failure is stored
	 * on its own transaction and processing goes on. Each transaction is removed from
	 * routeTransactionList before it is handled, so the list must be modifiable, and the
	 * look-ahead checks that read the same list through params see only the transactions not yet
	 * reached.
	 */
	public boolean processRouteAssistantTransaction(ProxyCallbackProgressListenerWithLogger proxyPL, SettlementAndSoilCountProcessing settlementAndSoilCountProcessing,
													final ProcessPaymentTransForArTransShadow processPaymentTransForArTransShadow,
													Date drivingDate, List<RouteTransaction> routeTransactionList, Date currentDate, Date dateForUpdate,
													boolean isCalledFromSettlement) throws ServerArchipelException {

		// Filled by the inventory handlers and emptied per wearer by
		// extractWearerInventoriesForOneWorkOrder whenever a work order is generated.
		List<WearerInventory> wearerInventoriesForWorkOrders = new ArrayList<>();

		// Each setting below keeps its shown default when it cannot be read; the failure is only
		// logged. They are read before the empty-list check, so even an empty call reads them.
		int settingActivateReplacementFlag = 1;
		try {
			settingActivateReplacementFlag = getIntSettingValue("ACTIVATEREPLACEMENTFLAG");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting ACTIVATEREPLACEMENTFLAG System setting");
		}

		// setting is used to determine if the work orders swing suit needs to be create
		boolean settingSwingSuitDelivery = false;
		try {
			settingSwingSuitDelivery = getBooleanSettingValue("SWINGSUITDELIVERY");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting SWINGSUITDELIVERY System setting");
		}

		// setting is used to determine the data for creating a new wearer
		int defaultWearerNr = 0;
		try {
			defaultWearerNr = getIntSettingValue("DEFAULTWEARERNR");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting DEFAULTWEARERNR System setting");
		}

		// When 1, work order generation waits for the last add or increase transaction of a
		// wearer; any other value makes each such transaction generate its own work order.
		int wearerInventorySelection = 0;
		try {
			wearerInventorySelection = getIntSettingValue("WEARERINVENTORYSELECTION");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting WEARERINVENTORYSELECTION System setting");
		}

		// Forwarded through processDecreaseQtyProductTrans to FlagsProcessor.
		int settingFlagReturnItems = 0;
		try {
			settingFlagReturnItems = getIntSettingValue("DEFAULTFLAGRETURNITEMS");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Error getting DEFAULTFLAGRETURNITEMS System setting");
		}

		// When true, getLockerForLockerManagement accepts a locker that has no bank text.
		boolean disableLockerBanks = false;
		try {
			disableLockerBanks = getBooleanSettingValue("DISABLELOCKERBANKS");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Error getting DISABLELOCKERBANKS System setting");
		}

		// Forwarded with decrease-quantity transactions to FlagsProcessor.
		int makeCircEqualToMaxOnChangeMax = 0;
		try {
			makeCircEqualToMaxOnChangeMax = getIntSettingValue("MAKECIRC=MAXONCHANGEMAX");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Error getting MAKECIRC=MAXONCHANGEMAX System setting");
		}

		// Checked only after the settings are read; a null or empty list counts as success.
		if (routeTransactionList == null || routeTransactionList.isEmpty()) {
			return true;
		}

		// Per wearer ID, the add or increase transactions whose work order was held back;
		// generateWorkOrder removes a wearer's entry once that wearer's work order exists.
		Map<Long, List<RouteTransaction>> noWorkOrderRTByWearerId = new HashMap<>();

		// Shared by the add-wearer, add-product and increase-quantity handlers for this call. It
		// holds the live transaction list and the two collections above by reference, not copies,
		// so every handler sees the others' changes.
		final ParamsRelatedProcessWearerTransMethods params = new ParamsRelatedProcessWearerTransMethods();
		params.setSettingSwingSuitDelivery(settingSwingSuitDelivery)
		.setWearerInventorySelection(wearerInventorySelection)
		.setProxyPL(proxyPL)
		.setWearerInventoriesForWorkOrders(wearerInventoriesForWorkOrders)
		.setRouteTransactionList(routeTransactionList)
		.setNoWorkOrderRTByWearerId(noWorkOrderRTByWearerId);

		// An explicit iterator lets each transaction be removed before it is handled; the handlers
		// that scan the list for later transactions of the same wearer then skip it and every
		// earlier one.
		for (Iterator<RouteTransaction> itr = routeTransactionList.iterator(); itr.hasNext(); ) {

			String errorMessage = "";
			Customer customer = null;
			Stop stop = null;

			if (proxyPL != null) {
				proxyPL.incrementSubUnitsBar();
			}
			RouteTransaction routeTrans = itr.next();

			itr.remove();

			try {
				// Customer comes from the customer link when that has a positive ID, otherwise
				// from the stop; with neither, customer and stop both stay null for the handler.
				if (routeTrans.getCustomerLink() != null && routeTrans.getCustomerLink().getID() > 0) {
					customer = new Customer(routeTrans.getCustomerLink().getID());
					pdCustomer.load(customer);
				} else if (routeTrans.getStop() != null && routeTrans.getStop().getID() > 0) {
					stop = pdStop.getCustomerForStop(routeTrans.getStop().getID());
					customer = stop.getCustomer();
					pdCustomer.load(customer);
				}
			} catch (ServerArchipelException e) {
				// The message names the stop when one is set, otherwise the customer link.
				// Returning false stops the whole pass, and through hasAnError the whole run.
				String msgError = "Error while searching stop for"
						+ (routeTrans.getStop() != null ? " stopID " + routeTrans.getStop().getID() : " customerID " + routeTrans.getCustomerLink().getID());
				proxyPL.setErrorMessage("\t\t" + msgError);
				ExceptionHandlerServer.writeExceptionToLog(e, "");
				return false;
			}

			long transTypeID = routeTrans.getRouteTransactionType().getID();

			// Load the transaction type information
			RouteTransactionType rtt = new RouteTransactionType(transTypeID);
			// A failed load is reported and logged, and processing continues with the unloaded
			// type object.
			try {
				pdRouteTransactionType.load(rtt);
			} catch (ServerArchipelException e) {
				proxyPL.setErrorMessage("\t\tError : " + e.getMessage());
				ExceptionHandlerServer.addToLogOnly("Error loading info for " + " with id" + transTypeID);
			}
			// Swaps in the loaded type so the handlers and the progress text read its description
			// and fields.
			routeTrans.setRouteTransactionType(rtt);

			// Only transactions with approval status 1 are handled; any other is dropped from the
			// list without its status being touched.
			if (routeTrans.getApprovalStatus() == 1) {
				try {
					// check if route transaction is already processed
					if (pdRouteTransaction.isRouteTransactionAlreadyProcessed(routeTrans, (int) transTypeID)) {
						continue;
					}
				} catch (Exception ex) {
					errorMessage = "Error on checking if route transaction " + transTypeID + " already processed";
					proxyPL.setErrorMessage("\t\t" + errorMessage);
					ExceptionHandlerServer.writeExceptionToLog(ex, "");
				}

				final Language plantLanguage = getCurrentPlant().getLanguage();

				// Uses the description in the plant's language when one exists, otherwise the
				// factory description.
				final String rttDesc = rtt.getDescription(plantLanguage) != null ? rtt.getDescription(plantLanguage).getDescription() : rtt.getFactoryDescription();
				proxyPL.setMessage(processingRouteTransactionDesc(stop, customer, rttDesc));

				// Dispatch on the transaction type ID. Each branch returns "" on success or an
				// error text. A type without a branch leaves errorMessage as it was, so it is
				// stored as processed without error unless the already-processed check failed.
				if (transTypeID == 300L) {
					errorMessage = processAddWearerTrans(routeTrans, customer, defaultWearerNr, currentDate, dateForUpdate, params);
				} else if (transTypeID == 301L) {
					errorMessage = processQuitWearerTrans(routeTrans, customer, drivingDate, proxyPL);
				} else if (transTypeID == 302L) {
					errorMessage = processAddProduct(routeTrans, customer, currentDate, dateForUpdate, params);
				} else if (transTypeID == 303L) {
					errorMessage = processQuitProduct(routeTrans, customer, proxyPL);
				} else if (transTypeID == 307L) {
					errorMessage = processIncreaseQtyProductTrans(routeTrans, drivingDate, customer, params);
				} else if (transTypeID == 306L) {
					// A decrease transaction whose in-memory process status is already 2 is not
					// processed again, but its status is still stored below.
					if (routeTrans.getProcessStatus() != 2) {
						errorMessage = processDecreaseQtyProductTrans(routeTrans, drivingDate, settingFlagReturnItems, makeCircEqualToMaxOnChangeMax, currentDate, proxyPL);
					}
				} else if (transTypeID == 305L || transTypeID == 304L) {
					errorMessage = processExchangeProductTrans(routeTrans, customer, drivingDate, settingActivateReplacementFlag, proxyPL);
				} else if (transTypeID == 309L
						|| transTypeID == 308L) {
					errorMessage = processIncreaseOrDecreaseInventory(routeTrans, customer, settlementAndSoilCountProcessing, proxyPL);
				} else if (transTypeID == 310L) {
					errorMessage = processOneTimeOrder(routeTrans, customer, settlementAndSoilCountProcessing, proxyPL);
				} else if (transTypeID == 805L || transTypeID == 807L) {
					// No unique item is passed, so the garment is looked up from the transaction's
					// ID code.
					errorMessage = processScanGarmentReplaceTrans(routeTrans, settingActivateReplacementFlag, null, currentDate, proxyPL, isCalledFromSettlement);
				} else if (transTypeID == 752L) {
					errorMessage = processPaymentTransForArTransShadow.processApplyPaymentTrans(routeTrans);
				} else if (transTypeID == 314L) {
					errorMessage = processWearerInventoryModification(routeTrans, proxyPL);
				} else if (transTypeID == 311L) {
					errorMessage = processModifyWearerTransaction(routeTrans, defaultWearerNr, disableLockerBanks, proxyPL);
				}

				// Save error/ status of route transaction
				if (!errorMessage.equals("")) {
					proxyPL.setErrorMessage(errorMessage);
				}
				updateProcessingStatusOnRouteTrans(routeTrans, errorMessage);
			}
		}

		return true;
	}

	/**
	 * Updates the remark and the emblem of the wearer inventory of the route transaction
	 *
	 * @param routeTrans
	 * @param proxyPL
	 * @throws ServerArchipelException
	 */
	public String processWearerInventoryModification(RouteTransaction routeTrans, ProxyCallbackProgressListenerWithLogger proxyPL) throws ServerArchipelException {
		// Returns an error text when the wearer no longer exists or the transaction has no wearer
		// inventory. The remark is stored before the emblem is checked, so a transaction without a
		// new emblem template still has its remark updated yet is reported as failed.
		Wearer w = checkIfExistsWearer(routeTrans.getWearer().getID(), proxyPL);
		if (w == null) {
			return "Wearer does not exist anymore";
		}

		WearerInventory wi = routeTrans.getWearerInventory();
		if (wi == null) {
			return "WearerInventory does not exist anymore";
		}

		pdWearerInventory.updateRemark(wi.getID(), routeTrans.getStringValue7());

		if (routeTrans.getNewEmblemTemplate() == null) {
			return "New Emblem is not set";
		}

		long newEmblemTemplateID = routeTrans.getNewEmblemTemplate().getID();
		// A negative emblem template ID is stored as -999 instead.
		pdWearerInventory.updateEmblem(wi.getID(), newEmblemTemplateID > -1 ? newEmblemTemplateID : -999L);

		return "";
	}

	/**
	 * Applies a modify-wearer transaction: checks department, function and locker against the
	 * customer, stores the wearer's new number, names, remark, employee number and gender, then
	 * updates the first employment's function, distribution point, locker and delivery point, and
	 * finally flags the wearer's garments when NumberValue1 is 1. Each failing step returns its
	 * own message, and steps already stored are not undone.
	 */
	public String processModifyWearerTransaction(RouteTransaction routeTrans, int defaultWearerNr, boolean disableLockerBanks,
			ProxyCallbackProgressListenerWithLogger proxyPL) throws ServerArchipelException {
		Stop stop = null;
		Customer customer = null;
		String msgError = "Error for method: Process Wearer Inventory Modification ...";
		try {
			if (routeTrans.getCustomerLink() != null && routeTrans.getCustomerLink().getID() > 0) {
				customer = new Customer(routeTrans.getCustomerLink().getID());
				// Only the short customer info is loaded here, unlike the full load done by
				// processRouteAssistantTransaction.
				pdCustomer.loadCustomerShortInfo(customer);
			} else if (routeTrans.getStop() != null && routeTrans.getStop().getID() > 0) {
				stop = pdStop.getCustomerForStop(routeTrans.getStop().getID());
				customer = stop.getCustomer();
			}
		} catch (ServerArchipelException e) {
			msgError = "Error while searching stop for "
					+ (routeTrans.getStop() != null ? "stopID " + routeTrans.getStop().getID() : "customerID " + routeTrans.getCustomerLink().getID());
			proxyPL.setErrorMessage("\t\t" + msgError);
			return msgError;
		}

		// Department, function and locker IDs must belong to this customer; the first mismatch
		// ends the transaction before the wearer is touched.
		msgError = checkValidEditWearerInvTrans(routeTrans, customer, proxyPL);
		if (!checkOutError(msgError, proxyPL))
			return msgError;

		if (routeTrans.getWearer() != null) {
			Wearer wearer = routeTrans.getWearer();
			pdWearer.loadInfo(wearer);

			// Kept before the wearer is overwritten, so the free-number check and the error texts
			// refer to the old number.
			long oldWearerNumber = wearer.getWearerNumber();

			msgError = storeWearerForWearerModification(routeTrans, defaultWearerNr, customer, wearer, oldWearerNumber, proxyPL);
			if (!checkOutError(msgError, proxyPL))
				return msgError;

			// Only the first employment of the list reloaded by storeWearerForWearerModification
			// is changed; a wearer without employments still gets its garments flagged below.
			final WearerEmployment we = wearer.getWearerEmployments().stream().findFirst().orElse(null);
			if (we != null) {
				try {
					pdWearerEmployment.loadJustInfo(we);
				} catch (SQLException e) {
					msgError = "Error when loadJustInfo for modify wearer record " + oldWearerNumber + " for customer " + wearer.getCustomer().getName();
					proxyPL.setErrorMessage("\t\t" + msgError + e.getMessage());
					return msgError;
				}

				// The function changes only for a positive new function ID and only when the
				// employment already has a function; an employment without a function keeps none.
				if (routeTrans.getNumberValue10() > 0
						&& we.getWearerFunction() != null
						&& we.getWearerFunction().getID() != routeTrans.getNumberValue10()) {
					we.setWearerFunction(new WearerFunction(routeTrans.getNumberValue10()));
				}

				DistributionPoint dp = null;
				long dpID = -1;

				Locker locker = null;
				try {
					// The message is set before the lookups so the catch reports the distribution
					// point failure; a locker lookup that throws is reported with this same text.
					msgError = "First Distribution point record for wearer " + routeTrans.getNumberValue7() + " on department ID " + routeTrans.getNumberValue8()
							+ " can not be found.";
					// The distribution point always becomes the first one of department
					// NumberValue8, replacing the current one.
					dpID = pdDistributionPoint.getFirstDistributionPointOfDepartment(routeTrans.getNumberValue8(), false);
					dp = new DistributionPoint(dpID);
					pdDistributionPoint.loadInfo(dp);
					we.setDistributionPoint(dp);

					final double lockerID = routeTrans.getDoubleValue2();
					final String newBankStr = routeTrans.getStringValue9();
					final String newLockerStr = routeTrans.getStringValue10();

					// A positive locker ID follows the locker-management rules; otherwise
					// non-empty bank and locker texts pick or create a locker by name; with
					// neither, the employment ends up without a locker.
					if (lockerID > 0) {
						locker = getLockerForLockerManagement(routeTrans, customer, disableLockerBanks, proxyPL);
					} else if (!ABSStringUtils.isEmpty(newBankStr) && !ABSStringUtils.isEmpty(newLockerStr)) {
						locker = getLockerForNoLockerManagement(routeTrans, customer, dp.getDeliveryPoint(), we, proxyPL);
					}
				} catch (Exception e) {
					proxyPL.setErrorMessage("\t\t" + msgError + e.getMessage());
					return msgError;
				}

				// The old locker is remembered only when it is replaced or dropped: old 12 and new
				// 15 gives 12, old 12 and no new locker gives 12, old 12 and new 12 gives -1 and
				// nothing is released.
				long previousLockerID = -1;
				if (we.getLocker() != null && (locker == null || locker.getID() != we.getLocker().getID())) {
					previousLockerID = we.getLocker().getID();
				}

				we.setLocker(locker);
				// The employment points either at a locker or at the distribution point's delivery
				// point, never at both.
				we.setDeliveryPoint(locker == null && dp != null ? dp.getDeliveryPoint() : null);
				we.setWearer(wearer);

				try {
					msgError = "Error when modify wearer employment record for wearer " + routeTrans.getNumberValue7() + ", customer " + customer.getName()
							+ "! Please check error logs!";
					pdWearerEmployment.store(we);

					// The old locker is released only after the employment is stored, so a failed
					// store leaves it occupied.
					if (previousLockerID > 0) {
						pdLocker.makeLockerAvailable(previousLockerID, we.getID());
					}
				} catch (Exception e) {
					proxyPL.setErrorMessage("\t\t" + msgError + e.getMessage());
					return msgError;
				}
			}
			// Its returned text is ignored; exceptions from it reach this method's caller.
			processWearerModificationPutFlagToAllWearerGarments(routeTrans);
		}
		return "";
	}

	/**
	 * Copies the transaction's wearer fields onto the wearer and stores it; returns "" or an error
	 * text. Employments are reloaded first because processModifyWearerTransaction reads the first
	 * of them afterwards.
	 */
	private String storeWearerForWearerModification(RouteTransaction routeTrans, int defaultWearerNr, Customer customer, Wearer wearer, long oldWearerNumber,
			ProxyCallbackProgressListenerWithLogger proxyPL) {
		String msgError;
		try {
			// The second argument is true when the wearer's customer has a sort customer.
			wearer.setWearerEmployments(pdWearerEmployment.getInfoCollection(wearer, wearer.getCustomer().getSortCustomer() != null, wearer.getCustomer()));
		} catch (Exception e) {
			return "Error when loading WearerEmployments for store modify wearer record " + oldWearerNumber + " for customer " + wearer.getCustomer().getName();
		}

		// Runs before any field is changed, so a number already taken leaves the wearer untouched.
		msgError = checkNewWearerNumberIsFree(routeTrans, oldWearerNumber, defaultWearerNr, customer, proxyPL);
		if (!checkOutError(msgError, proxyPL))
			return msgError;

		wearer.setWearerNumber(routeTrans.getNumberValue7());
		wearer.setCustomer(customer);
		wearer.setFullName(routeTrans.getStringValue1());
		wearer.setFirstName(routeTrans.getStringValue4());
		wearer.setEmblemName(routeTrans.getStringValue2());
		wearer.setSearchName(routeTrans.getStringValue3());
		wearer.setRemark(routeTrans.getStringValue5());
		wearer.setCustomerEmployeeNumber(routeTrans.getStringValue8());
		try {
			// Gender changes only for a positive NumberValue12; otherwise the stored gender stays.
			if (routeTrans.getNumberValue12() > 0) {
				wearer.setGender(new Gender(routeTrans.getNumberValue12()));
				pdGender.load(wearer.getGender());
			}
		} catch (ServerArchipelException e) {
			return "Error when create wearer record with gender N";
		}
		try {
			pdWearer.store(wearer);
			return "";
		} catch (Exception e) {
			return "Error when store for modify wearer record " + oldWearerNumber + " for customer " + wearer.getCustomer().getName();
		}
	}

	/**
	 * Checks that department NumberValue8, function NumberValue10 and locker DoubleValue2, each
	 * only when positive, belong to cust by reading their CUSTOMER_ID. Returns "" when every given
	 * one matches, and the locker check, when made, decides the result alone. A department
	 * mismatch is returned without being reported here; processModifyWearerTransaction reports it
	 * through checkOutError.
	 */
	private static String checkValidEditWearerInvTrans(RouteTransaction invTrans, Customer cust, ProxyCallbackProgressListenerWithLogger proxyPL) {

		String msgError = "Error on checking if valid Edit Wearer Transaction";
		long custID = -1;
		if (invTrans.getNumberValue8() > 0) {
			try {
				custID = HelperService.getIDByCode("DEPARTMENT", "DEPARTMENT_ID", "CUSTOMER_ID", invTrans.getNumberValue8());
				msgError = "Department ID " + invTrans.getNumberValue8() + " does not exist any longer for customer " + cust.getNumber();
				if (custID != cust.getID())
					return msgError;
			} catch (Exception ex) {
				return msgError;
			}
		}
		if (invTrans.getNumberValue10() > 0) {
			try {
				msgError = "Function ID " + invTrans.getNumberValue10() + " does not exist any longer for customer " + cust.getNumber();
				custID = HelperService.getIDByCode("WEARERFUNCTION", "WEARERFUNCTION_ID", "CUSTOMER_ID", invTrans.getNumberValue10());
				if (custID != cust.getID())
					return msgError;
			} catch (RuntimeException re) {
				throw re;
			} catch (Exception ex) {
				proxyPL.setErrorMessage("\t\t" + msgError);
				return msgError;
			}
		}
		if (invTrans.getDoubleValue2() > 0) {
			try {
				// The double locker ID is truncated to a long, so 57.0 becomes 57.
				msgError = "Locker ID " + (long) invTrans.getDoubleValue2() + " does not exist any longer for customer " + cust.getNumber();
				custID = HelperService.getIDByCode("LOCKER", "LOCKER_ID", "CUSTOMER_ID", (long) invTrans.getDoubleValue2());
				if (custID == cust.getID())
					return "";
				else
					return msgError;
			} catch (RuntimeException re) {
				throw re;
			} catch (Exception ex) {
				proxyPL.setErrorMessage("\t\t" + msgError + ex.getMessage());
				return msgError;
			}
		}
		return "";
	}

	/**
	 * An unchanged wearer number is always accepted. For a new number,
	 * getFirstFreeWearerPerCustomerNumber is asked about the requested one, and only when it
	 * returns that same number is it accepted; requesting 120 and getting 121 back means 120 is
	 * taken.
	 */
	private String checkNewWearerNumberIsFree(RouteTransaction routeTrans, long oldWearerNumber, int defaultWearerNr, Customer customer,
			ProxyCallbackProgressListenerWithLogger proxyPL) {
		if (oldWearerNumber != routeTrans.getNumberValue7()) {
			try {
				// A default wearer number of 0 is passed as 1.
				if (defaultWearerNr == 0) {
					defaultWearerNr = 1;
				}
				long wearerNr = pdWearer.getFirstFreeWearerPerCustomerNumber(customer.getID(), routeTrans.getNumberValue7(), defaultWearerNr, null);
				if (wearerNr == routeTrans.getNumberValue7()) {
					return "";
				} else {
					return "The wearer from PDA with number " + routeTrans.getNumberValue7() + " already exists! The modify wearer process in stopped! ";
				}
			} catch (Exception ex) {
				return "Check in the new wearer number if free for " + routeTrans.getNumberValue7() + " check for errors in server log !!";
			}
		} else {
			return "";
		}
	}

	/**
	 * Returns true for an empty message; otherwise reports it with indentation and returns false,
	 * so callers can both report and stop in one step.
	 */
	private static boolean checkOutError(String msgError, ProxyCallbackProgressListenerWithLogger proxyPL) {
		if (!msgError.isEmpty()) {
			proxyPL.setErrorMessage("\t\t" + msgError);
			return false;
		} else
			return true;
	}

	/**
	 * Picks locker DoubleValue2 for a modified wearer. Returns null when the locker text is empty,
	 * or when the bank text is empty while banks are enabled. With the UNFCUSTOM module, a locker
	 * whose status is not 1 and which is not already this wearer's is swapped for the customer's
	 * first status-1 locker, or null with a warning when there is none. A chosen status-1 locker
	 * is set to 2 in memory and in the LOCKER table. Errors after the load are reported and the
	 * locker found so far is returned.
	 */
	private Locker getLockerForLockerManagement(RouteTransaction routeTrans, Customer customer, boolean disableLockerBanks,
			ProxyCallbackProgressListenerWithLogger proxyPL) throws ServerArchipelException {

		Locker locker = null;
		String msgError = null;
		String msgWarning = null;
		locker = pdLocker.loadLockerInfo((long) routeTrans.getDoubleValue2());
		if ((ABSStringUtils.isEmpty(routeTrans.getStringValue9()) && !disableLockerBanks) || ABSStringUtils.isEmpty(routeTrans.getStringValue10()))
			return null;
		try {
			msgError = "Error when load locker ID record " + routeTrans.getDoubleValue2() + " for wearer " + routeTrans.getNumberValue7()
					+ " : Please check, locker does not exits ";

			// Lets a wearer keep a locker that is occupied by that same wearer.
			boolean isLockerEqualWithExistingLockerForWearer = false;
			if (routeTrans.getWearer() != null)
				isLockerEqualWithExistingLockerForWearer = pdLocker.getLockerIDForWearer(routeTrans.getWearer().getID()) == locker.getID();

			if (hasModule(ABSModules.UNFCUSTOM) && locker.getLockerStatus() != 1 && !isLockerEqualWithExistingLockerForWearer) {
				String oldLocker = locker.getLocker();
				locker = pdLocker.getFirstLockerFromCustomerByStatus(customer.getID(), 1);
				if (locker == null) {
					msgWarning = "No available locker found for customer: " + customer.getNumber();
					proxyPL.setWarningMessage("\t\t" + msgWarning);
					return locker;
				} else {
					msgWarning = "Locker occupied: " + oldLocker + ", locker to be used for this wearer: " + locker.getLocker();
					proxyPL.setWarningMessage("\t\t" + msgWarning);
				}
			}

			msgError = "Error when update locker record with status occupied  : locker/ bank  " + locker.getLocker() + "/ " + locker.getBank() + " for wearer "
					+ routeTrans.getNumberValue7();
			if (locker.getLockerStatus() == 1) {
				locker.setLockerStatus((short) 2);
				pdLocker.updateColumn("LOCKER", "lockerStatus", locker.getID(), Integer.valueOf(2));
			}
			return locker;
		} catch (Exception e) {
			proxyPL.setErrorMessage("\t\t" + msgError + e.getMessage());
			return locker;
		}
	}

	/**
	 * Resolves a locker by bank and locker text for a modified wearer. An existing locker with
	 * status 2 is kept only when it is already linked to this employment; otherwise a warning is
	 * logged and the employment's current locker, or null, is returned. Status 1 is taken and set
	 * to 2. An unknown bank and locker pair is created with status 2 at the given delivery point.
	 * Any other status gives null.
	 */
	private Locker getLockerForNoLockerManagement(RouteTransaction routeTrans, Customer customer, DeliveryPoint deliveryPoint, WearerEmployment wearerEmployment,
			ProxyCallbackProgressListenerWithLogger proxyPL) throws ServerArchipelException {

		Locker locker = null;

		final Locker existingLockerToBeUsed = pdLocker.getLockerByBankAndLocker(customer.getID(), routeTrans.getStringValue9(), routeTrans.getStringValue10());
		final Locker alreadyLinkedLocker = pdLocker.getLockerForWearerEmploymentID(wearerEmployment.getID());

		if (existingLockerToBeUsed != null) {

			if (existingLockerToBeUsed.getLockerStatus() == 2) {
				if (alreadyLinkedLocker != null && existingLockerToBeUsed.getID() == alreadyLinkedLocker.getID()) {
					locker = existingLockerToBeUsed;
				} else {
					final String msgWarning = String.format("Wearer cannot be added to this locker (bank: %s, locker: %s) since it is already in use.", routeTrans.getStringValue9(),
							routeTrans.getStringValue10());
					proxyPL.setWarningMessage("\t\t" + msgWarning);
					if (alreadyLinkedLocker != null) {
						locker = alreadyLinkedLocker;
					}
				}
			} else if (existingLockerToBeUsed.getLockerStatus() == 1) {
				// This will be assigned to wearer
				locker = existingLockerToBeUsed;
				pdLocker.updateColumn("LOCKER", "lockerStatus", locker.getID(), Integer.valueOf(2));
			}

			if (locker != null) {
				locker.setCustomer(customer);
			}
		} else {
			locker = new Locker();
			locker.setLocker(routeTrans.getStringValue10());
			locker.setLockerStatus((short) 2);
			locker.setCustomer(customer);
			locker.setBank(routeTrans.getStringValue9());
			locker.setDeliveryPoint(deliveryPoint);
			pdLocker.create(locker);
		}

		return locker;
	}

	/**
	 * When NumberValue1 is 1 and the wearer still exists, puts automatic flag 21, if one is
	 * configured, on all the wearer's garments, dated at the route control's driving date. Always
	 * returns "".
	 */
	private String processWearerModificationPutFlagToAllWearerGarments(RouteTransaction routeTrans) throws ServerArchipelException {
		if (routeTrans.getNumberValue1() == 1) {
			long wID = HelperService.getIDByCode(WEARER_TABLE, "wearer_ID", "wearer_ID", routeTrans.getWearer().getID());
			if (wID > 0) {
				Flag autoflagSavingChangedWearer = appServerCache.getAutoFlag(21);
				if (autoflagSavingChangedWearer != null) {
					// Read as a Timestamp from ROUTECONTROL and turned into a date for the flag.
					Timestamp routeDrivingDate = (Timestamp) HelperService.getObjectByCode("ROUTECONTROL", "DRIVINGDATE", 1,
							new String[] { "ROUTECONTROL_ID" }, new Object[] { routeTrans.getRouteControl().getID() });
					pdUniqueItemFlag.putFlagToAllWearerGarments(wID, autoflagSavingChangedWearer.getID(), ABSDateUtils.fromTimestampToDate(routeDrivingDate));
				}
			}
		}
		return "";
	}

	/**
	 * Builds the progress line, leaving out the stop part or the customer part when that object is
	 * null.
	 */
	private String processingRouteTransactionDesc(Stop stop, Customer customer, final String rttDesc) {
		return "\t\tProcess transaction " + rttDesc
				+ (stop != null ? " for stop " + stop.getStopNumber() + "," : "")
				+ (customer != null ? " customer " + customer.getNumber() + " " + customer.getName() : "");
	}

	/**
	 * Add a new wearer to customer if it's necessary. Call creation of a wearer inventory
	 *
	 * @param invTrans           - the wearer inventory transaction which is processed
	 * @param cust               - Customer of route stop
	 * @param defaultWearerNr
	 * @param currentDate        - current date
	 * @param dateForUpdate      - used as date active when transaction has no register date
	 * @return error/ success message returned by processing
	 */
	public String processAddWearerTrans(RouteTransaction invTrans, Customer cust, int defaultWearerNr, Date currentDate, Date dateForUpdate, final ParamsRelatedProcessWearerTransMethods params) {

		// A failed validation ends the transaction before anything is created.
		String msgError = "Error on creating wearer method";
		ProxyCallbackProgressListenerWithLogger proxyPL = params.getProxyPL();

		msgError = checkValidAddWearerInvTrans(invTrans, cust, proxyPL);
		if (!msgError.equals(""))
			return msgError;

		// Only a transaction without wearer creates one. A transaction that already carries a
		// wearer, including one set by an earlier add-wearer transaction with the same master,
		// goes straight to creating the wearer inventory on that wearer's first listed employment.
		if (invTrans.getWearer() == null) {
			int wearerNameDefinition;
			try {
				// A default wearer number of 0 is passed as 1.
				if (defaultWearerNr == 0) {
					defaultWearerNr = 1;
				}
				long wearerNr = -1;
				msgError = "Get a new wearer number when necessary for " + invTrans.getNumberValue7() + " check for errors in server log !!";
				// The requested number comes back when it is free; any other result replaces
				// NumberValue7 on the transaction, so requesting 120 while it is taken may give
				// 121, and the wearer is created with that number.
				wearerNr = pdWearer.getFirstFreeWearerPerCustomerNumber(cust.getID(), invTrans.getNumberValue7(), defaultWearerNr, null);
				// When WEARERNAMEDEFINITION is 1 the full name is taken from StringValue3,
				// otherwise from StringValue1; failing to read the setting ends the transaction.
				wearerNameDefinition = getIntSettingValue("WEARERNAMEDEFINITION");
				if (wearerNr != invTrans.getNumberValue7()) {
					msgError = "A new wearer number " + wearerNr + " was generated because the wearer from PDA with number " + invTrans.getNumberValue7()
							+ " already exists!";
					proxyPL.setMessage("\t\t" + msgError);
					invTrans.setNumberValue7(wearerNr);
				}

			} catch (Exception ex) {
				proxyPL.setErrorMessage("\t\t" + msgError);
				return msgError;
			}
			Wearer wearer = new Wearer();
			wearer.setWearerNumber(invTrans.getNumberValue7());
			wearer.setCustomer(cust);
			wearer.setFullName(wearerNameDefinition == 1 ? invTrans.getStringValue3() : invTrans.getStringValue1());
			wearer.setFirstName(invTrans.getStringValue4());
			wearer.setEmblemName(invTrans.getStringValue2());
			// The search name is cut to 20 characters, so a 25-character StringValue3 keeps its
			// first 20.
			wearer.setSearchName(invTrans.getStringValue3().length() > 20 ? invTrans.getStringValue3().substring(0, 20) : invTrans.getStringValue3());
			wearer.setRemark(invTrans.getStringValue5());

			// Time of day is dropped from both date values.
			wearer.setDateActive(Date.valueOf(invTrans.getDateValue1().toLocalDate()));
			wearer.setDateInactive(Date.valueOf(invTrans.getDateValue2().toLocalDate()));

			wearer.setDummyForPool(false);
			try {
				// A positive NumberValue12 loads that gender; otherwise the gender with code N is
				// looked up and only its ID and code are set.
				if (invTrans.getNumberValue12() > 0) {
					wearer.setGender(new Gender(invTrans.getNumberValue12()));
					pdGender.load(wearer.getGender());
				} else {
					Gender gender = new Gender(HelperService.getIDByCode("GENDER", "CODE", "GENDER_ID", "N"));
					gender.setCode("N");
					wearer.setGender(gender);
				}
			} catch (ServerArchipelException e) {
				msgError = "Error when create wearer record with gender N";
				proxyPL.setErrorMessage("\t\t" + msgError + e.getMessage());
				return msgError;
			}
			wearer.setCustomerEmployeeNumber(invTrans.getStringValue8());
			wearer.setFlag(null);
			wearer.setFlagStartDate(null);
			try {
				proxyPL.setMessage("\t\tCreating wearer  " + wearer.getWearerNumber() + ", " + wearer.getFullName());
				pdWearer.create(wearer);
			} catch (Exception e) {
				msgError = "Error when create wearer record " + invTrans.getNumberValue7();
				proxyPL.setErrorMessage("\t\t" + msgError + e.getMessage());
				return msgError;
			}

			// The new wearer gets one employment with sequence number 1, the one getWearerEmpl
			// later prefers.
			WearerEmployment we = new WearerEmployment();
			we.fillDefaultValues();
			we.setWearer(wearer);
			we.setSequenceNumber((short) 1);
			long dpID = -1;
			DistributionPoint dp = null;

			final String bankStr = invTrans.getStringValue9();
			final String lockerStr = invTrans.getStringValue10();

			try {
				msgError = "Department ID " + invTrans.getNumberValue8() + "does not exists";
				// The message is set before each lookup so the catch reports whichever step
				// failed, first the department lookup and then the distribution point.
				long deptNr = getIDByCode("DEPARTMENT", "DEPARTMENT_ID", "DEPARTMENTNUMBER", invTrans.getNumberValue8());
				msgError = "First Distribution point record for wearer " + invTrans.getNumberValue7() + " on department " + deptNr
						+ " can not be found.";
				// NumberValue11 picks the distribution point directly when positive; otherwise the
				// first distribution point of department NumberValue8 is used.
				dpID = invTrans.getNumberValue11() > 0 ? invTrans.getNumberValue11() : pdDistributionPoint.getFirstDistributionPointOfDepartment(invTrans.getNumberValue8(), false);
				dp = new DistributionPoint(dpID);
				pdDistributionPoint.load(dp);
				we.setDistributionPoint(dp);

				// Any bank text, locker text or positive locker ID means the wearer should use a
				// locker, so no delivery point is set yet; createOrUpdateLocker below decides.
				if (!("".equals(bankStr) || bankStr == null) || !("".equals(lockerStr) || lockerStr == null) || invTrans.getDoubleValue2() > 0) {
					we.setDeliveryPoint(null);
				} else {
					we.setDeliveryPoint(dp.getDeliveryPoint());
				}

			} catch (Exception e) {
				proxyPL.setErrorMessage("\t\t" + msgError + e.getMessage());
				return msgError;
			}

			we.setWearerFunction(invTrans.getNumberValue10() <= 0 ? null : new WearerFunction(invTrans.getNumberValue10()));

			// Garment rent specifications 3 and 5 with a function copy that function's default
			// wearer prices onto the new employment. A failure to load the prices is reported, and
			// the wearer is still created without prices.
			if ((cust.getGarmentRentSpecification() == 3 || cust.getGarmentRentSpecification() == 5)
					&& we.getWearerFunction() != null) {
				List<DefaultWearerPrice> prices = null;
				List<WearerEmpPrice> wearerEmpPrices = null;
				try {
					prices = pdDefaultWearerPrice.loadAll(we.getWearerFunction().getID());
				} catch (Exception e) {
					msgError = "No fixed wearer price found for this wearer function";
					proxyPL.setErrorMessage("\t\t" + msgError + e.getMessage());
				}
				if (prices != null && !prices.isEmpty()) {
					wearerEmpPrices = new ArrayList<>();
					// Each price becomes a new record marked 'I' with ID -1 and linked to the
					// employment; the first in list order becomes the actual price.
					for (DefaultWearerPrice defaultWearerPrice : prices) {
						WearerEmpPrice wearerEmpPrice = new WearerEmpPrice(-1L);
						wearerEmpPrice.setDbFlag('I');
						wearerEmpPrice.setPrice(defaultWearerPrice.getPrice());
						wearerEmpPrice.setStartDate(defaultWearerPrice.getStartDate());
						wearerEmpPrice.setSystemUserID(defaultWearerPrice.getSystemUserID());
						wearerEmpPrice.setTimestamp(defaultWearerPrice.getTimestamp());
						wearerEmpPrice.setWearerEmployment(we);
						wearerEmpPrices.add(wearerEmpPrice);
						if (we.getActualPrice() == null) {
							we.setActualPrice(wearerEmpPrice);
						}
					}
					we.setDefaultPrices(wearerEmpPrices);
				}
			}
			we.setFlagStartDate(null);
			// When no locker results, for example because the named locker is in use, the
			// employment falls back to the distribution point's delivery point.
			we.setLocker(createOrUpdateLocker(invTrans, cust, we.getDistributionPoint(), proxyPL));
			if (we.getLocker() == null) {
				we.setDeliveryPoint(dp.getDeliveryPoint());
			}

			// A failing employment create returns its message while the wearer created above stays
			// stored.
			try {
				msgError = "Error when create wearer employment record for wearer " + invTrans.getNumberValue7()
						+ " :please check if wearer employment already exists.";
				pdWearerEmployment.create(we);
			} catch (Exception e) {
				return msgError;
			}

			List<WearerEmployment> wearerEmployments = new ArrayList<>();
			wearerEmployments.add(we);
			wearer.setWearerEmployments(wearerEmployments);

			invTrans.setWearer(wearer);

			// Later add-wearer transactions with the same master that are still in the list
			// receive this wearer, so they add inventory to it instead of creating another wearer.
			Iterator<RouteTransaction> itTrans = params.getRouteTransactionList().listIterator();
			while (itTrans.hasNext()) {
				RouteTransaction currentTrans = itTrans.next();
				if (currentTrans.getRouteTransactionType().getID() == 300L && invTrans.getMasterRouteTransaction() != null
						&& currentTrans.getMasterRouteTransaction() != null
						&& currentTrans.getMasterRouteTransaction().getID() == invTrans.getMasterRouteTransaction().getID()) {
					currentTrans.setWearer(wearer);
				}
			}
		}
		// For a wearer created above this is its only employment; the inventory then starts at
		// DateValue1 without time.
		WearerEmployment wemp = invTrans.getWearer().getWearerEmployments().get(0);
		// create wearer inventory for the transaction if necessary
		return processCreateWearerInvTrans(invTrans, cust, wemp, Date.valueOf(invTrans.getDateValue1().toLocalDate()), currentDate, dateForUpdate, params);
	}

	/**
	 * Check if department ID, function ID and locker ID are valid
	 *
	 * @param invTrans wearer inventory transaction
	 * @param cust     Customer who should have the wearer and wearer inventories
	 * @param proxyPL
	 * @return <br>
	 * "" - valid data<br>
	 * msgError <> "" - there are some invalid data
	 */
	public String checkValidAddWearerInvTrans(RouteTransaction invTrans, Customer cust, ProxyCallbackProgressListenerWithLogger proxyPL) {

		// Each positive ID must map to this customer's ID through its CUSTOMER_ID column; the
		// first mismatch or lookup failure is reported and returned, while runtime exceptions
		// propagate. When a positive locker ID is given, its check alone decides the result.
		String msgError = "Error on checking if valid Add Wrarer Transaction";
		long custID = -1;
		if (invTrans.getNumberValue8() > 0) {
			try {
				custID = HelperService.getIDByCode("DEPARTMENT", "DEPARTMENT_ID", "CUSTOMER_ID", invTrans.getNumberValue8());
				msgError = "Department ID " + invTrans.getNumberValue8() + " does not exist any longer for customer " + cust.getNumber();
				if (custID != cust.getID()) {
					proxyPL.setErrorMessage("\t\t" + msgError);
					return msgError;
				}
			} catch (RuntimeException re) {
				throw re;
			} catch (Exception ex) {
				proxyPL.setErrorMessage("\t\t" + msgError);
				return msgError;
			}
		}
		if (invTrans.getNumberValue10() > 0) {
			try {
				msgError = "Function ID " + invTrans.getNumberValue10() + " does not exist any longer for customer " + cust.getNumber();
				custID = HelperService.getIDByCode("WEARERFUNCTION", "WEARERFUNCTION_ID", "CUSTOMER_ID", invTrans.getNumberValue10());
				if (custID != cust.getID()) {
					proxyPL.setErrorMessage("\t\t" + msgError);
					return msgError;
				}
			} catch (RuntimeException re) {
				throw re;
			} catch (Exception ex) {
				proxyPL.setErrorMessage("\t\t" + msgError);
				return msgError;
			}
		}
		if (invTrans.getDoubleValue2() > 0) {
			try {
				msgError = "Locker ID " + (long) invTrans.getDoubleValue2() + " does not exist any longer for customer " + cust.getNumber();
				custID = HelperService.getIDByCode("LOCKER", "LOCKER_ID", "CUSTOMER_ID", (long) invTrans.getDoubleValue2());
				if (custID == cust.getID())
					return "";
				else {
					proxyPL.setErrorMessage("\t\t" + msgError);
					return msgError;
				}
			} catch (RuntimeException re) {
				throw re;
			} catch (Exception ex) {
				proxyPL.setErrorMessage("\t\t" + msgError);
				return msgError;
			}
		} else
			return "";
	}

	/**
	 * Create or update a locker.
	 *
	 * @param invTrans wearer inventory transaction related with the locker which has to be created
	 * @param cust     Customer who should have the locker
	 * @param distributionPoint
	 * @param proxyPL
	 * @return the locker to be used for the wearer, or null
	 */
	public Locker createOrUpdateLocker(RouteTransaction invTrans, Customer cust, DistributionPoint distributionPoint, ProxyCallbackProgressListenerWithLogger proxyPL) {
		// When the transaction has a wearer, the wearer is reloaded to find the employment the
		// locker is linked to; a failed load leaves that link null.
		String msgError = "Error on create locker method";
		Locker locker = null;

		WearerEmployment we = null;
		Wearer w = null;
		if (invTrans.getWearer() != null) {
			w = new Wearer(invTrans.getWearer().getID());
			try {
				pdWearer.load(w);
			} catch (ServerArchipelException e) {
				w = null;
			}
			if (w != null) {
				we = getWearerEmpl(w, proxyPL);
			}
		}

		// Locker text without a locker ID: look up bank and locker for this customer. An in-use
		// locker (status 2) only gives a warning and null; a free one (status 1) is taken and set
		// to 2; an unknown pair is created with status 2 at the distribution point's delivery
		// point. Any other status gives null.
		if (invTrans.getStringValue10() != null && !"".equals(invTrans.getStringValue10()) && invTrans.getDoubleValue2() <= 0) {
			try {
				Locker existingLocker = pdLocker.getLockerByBankAndLocker(cust.getID(), invTrans.getStringValue9(), invTrans.getStringValue10());

				if (existingLocker != null) {

					if (existingLocker.getLockerStatus() == 2) {

						proxyPL.setWarningMessage(String.format("Wearer cannot be added to this locker (bank: %s, locker: %s) since it is already in use.", invTrans.getStringValue9(),
								invTrans.getStringValue10()));
					} else if (existingLocker.getLockerStatus() == 1) {
						locker = existingLocker;
						locker.setConnectedWearerEmp(we);
						locker.setCustomer(cust);
						pdLocker.updateColumn("LOCKER", "lockerStatus", locker.getID(), Integer.valueOf(2));
					}
				} else {
					locker = new Locker();
					locker.setLocker(invTrans.getStringValue10());
					locker.setLockerStatus((short) 2);
					locker.setConnectedWearerEmp(we);
					locker.setCustomer(cust);
					locker.setBank(invTrans.getStringValue9());
					locker.setDeliveryPoint(distributionPoint.getDeliveryPoint());
					pdLocker.create(locker);
				}
			} catch (Exception ex) {
				proxyPL.setErrorMessage("\t\t" + msgError + ex.getMessage());
				return null;
			}
		} else if (invTrans.getDoubleValue2() > 0) {
			try {
				msgError = "Error when load locker ID record " + invTrans.getDoubleValue2() + " for wearer " + invTrans.getNumberValue7()
						+ " : Please check, locker does not exits ";
				locker = new Locker();
				locker.setID((long) invTrans.getDoubleValue2());
				pdLocker.load(locker);

				if (hasModule(ABSModules.UNFCUSTOM) && locker.getLockerStatus() != 1) {
					String oldLocker = locker.getLocker();
					locker = pdLocker.getFirstLockerFromCustomerByStatus(cust.getID(), 1);
					if (locker == null) {
						proxyPL.setWarningMessage("\t\tNo available locker found for customer: " + cust.getNumber());
						return null;
					} else {
						proxyPL.setWarningMessage("\t\tLocker occupied: " + oldLocker + ", locker to be used for this wearer: " + locker.getLocker());
					}
				}

				locker.setLockerStatus((short) 2);
				locker.setConnectedWearerEmp(we);
				msgError = "Error when update locker record with status occupied  : locker/ bank  " + locker.getLocker() + "/ " + locker.getBank()
						+ " for wearer " + invTrans.getNumberValue7();
				pdLocker.store(locker);
				return locker;
			} catch (Exception e) {
				proxyPL.setErrorMessage("\t\t" + msgError + e.getMessage());
				return null;
			}
		}

		// Reaches here with null when neither locker text nor a positive locker ID is given, or
		// with the locker chosen by the first path.
		return locker;
	}

	/**
	 * Quit the wearer: sets its inactive date, releases its lockers and updates the wearer.
	 *
	 * @param routeTrans wearer inventory transaction related with the wearer which will be quit
	 * @param customer   Customer who has this wearer
	 * @param routeDate  driving date
	 * @param proxyPL
	 * @return error/ success message when processing the quit wearer
	 */
	public String processQuitWearerTrans(RouteTransaction routeTrans, Customer customer, Date routeDate, ProxyCallbackProgressListenerWithLogger proxyPL) {
		String msgError = "Error on quit wearer";
		try {
			Wearer w = null;

			// Without a wearer on the transaction the quit fails before anything is loaded.
			if (routeTrans.getWearer() == null) {
				msgError = "Customer " + customer.getNumber() + " " + customer.getName() + " 's wearer does not exist anymore";
				proxyPL.setErrorMessage("\t\t" + msgError);
				return msgError;
			}
			w = new Wearer(routeTrans.getWearer().getID());
			pdWearer.load(w);

			// A route date before the wearer's start date refuses the quit, so a wearer active
			// from the 10th cannot be quit on a route of the 9th; equal dates pass.
			if (routeDate.compareTo(w.getDateActive()) < 0) {
				msgError = "Route date is smaller than start date of wearer  " + w.getWearerNumber() + ", wearer can not be quit ";
				return msgError;
			}

			w.setChangeDateInactive(true);
			// The inactive date comes from DateValue2, not from the route date checked above.
			w.setDateInactive(Date.valueOf(routeTrans.getDateValue2().toLocalDate()));

			List<WearerEmployment> wearerEmplList = w.getWearerEmployments();
			for (WearerEmployment we : wearerEmplList) {
				// Without the SMARTBARCODES module each employment drops its locker, falls back to
				// the locker's delivery point or else the distribution point's, and is marked for
				// update; with the module the employments are left as they are here.
				if (!hasSmartBarcodes()) {
					if (we.getLocker() != null) {
						DeliveryPoint deliveryPoint = we.getLocker().getDeliveryPoint() != null ? we.getLocker().getDeliveryPoint() : we.getDistributionPoint().getDeliveryPoint();
						we.setDeliveryPoint(deliveryPoint);
						we.setLocker(null);
					}
					we.setDbFlag('U');
					we.setWearer(w);
				}

				// Buyout records are created per employment whatever the smart barcode branch did.
				if (hasModule(ABSModules.MERCHANDISEBUYOUTCHARGE)) {
					createMBYORecords(we);
				}
			}

			// The fourth flag passed is true only without smart barcodes, matching the loop above.
			// Work orders cancelled along the way are listed as a warning.
			final String updateWearerAndLocker = updateWearerAndLocker(w);
			logCanceledWorkOrderNumberList(proxyPL, w.getCanceledWorkOrderNumbers());

			return updateWearerAndLocker;
		} catch (Exception ex) {
			proxyPL.setErrorMessage("\t\t" + msgError);
			return msgError;
		}

	}

	private boolean hasSmartBarcodes() {
		return hasModule(ABSModules.SMARTBARCODES);
	}

	/**
	 * Runtime exceptions propagate; checked ones become the quit error text with the wearer
	 * number.
	 */
	public String updateWearerAndLocker(final Wearer w) {
		try {
			garmentService.updateWearerAndLockerOnTrans(w, true, true, !hasSmartBarcodes(), true);
		} catch (RuntimeException re) {
			throw re;
		} catch (Exception e) {
			return "Error on procedure for quit wearer: update wearer/ release lockers " + w.getWearerNumber() + ", wearer can not be quit";
		}

		return "";
	}

	/**
	 * Quit the wearer inventory specified by routeTrans: sets its inactive date, cancels its open work orders and puts the automatic quit flag on it.
	 *
	 * @param routeTrans wearer inventory transaction related with the wearer inventory which will be quit
	 * @param cust       - Customer
	 * @param proxyPL
	 * @return error/ success message when processing the quit product
	 */
	public String processQuitProduct(RouteTransaction routeTrans, Customer cust, ProxyCallbackProgressListenerWithLogger proxyPL) {
		String msgError = "Error on quit product method";
		try {
			Wearer w = null;
			msgError = "Wearer does not exist anymore";
			// A missing wearer is reported inside checkIfExistsWearer, and only the short text is
			// returned here.
			w = checkIfExistsWearer(routeTrans.getWearer().getID(), proxyPL);
			if (w == null) {
				return msgError;
			}

			// An unknown product or size only gives a warning here; existsProdSize below decides
			// whether the transaction fails.
			msgError = getTransInvDetail(routeTrans);
			if (!msgError.equals("")) {
				proxyPL.setWarningMessage("\t\t" + WARNING + msgError);
			}

			msgError = existsProdSize(routeTrans.getNumberValue3(), routeTrans.getNumberValue4(), routeTrans.getNumberValue5(), routeTrans.getNumberValue6(), cust, proxyPL);
			if (!msgError.equals("")) {
				return msgError;
			}

			msgError = "Error when determining wearer employment!";
			WearerEmployment we = getWearerEmpl(w, proxyPL);
			if (we == null) {
				return msgError;
			}
			msgError = "Product does not exists when try to quit a wearer inventory record";
			// Codes are read only for the messages; msgError is set first so that a failed lookup,
			// caught below, names the missing record.
			String prodCode = getCodeValue("PRODUCT", "PRODUCT_ID", routeTrans.getNumberValue3());
			msgError = "Size definition does not exists when try to quit a wearer inventory record";
			String sizeCode = getCodeValue("SIZEDEFINITION", "SIZEDEFINITION_ID", routeTrans.getNumberValue4());
			WearerInventory wInv = routeTrans.getWearerInventory();

			// The quit date is DateValue2 without time; it is used for the start-date check and as
			// the inactive date.
			Date routeDate = Date.valueOf(routeTrans.getDateValue2().toLocalDate());

			if (wInv != null) {
				pdWearerInventory.load(wInv);

				if (routeDate.compareTo(wInv.getDateActive()) < 0) {
					msgError = "Route date is smaller than start date of wearer inventory of wearer " + w.getWearerNumber() + " this product " + prodCode + " size "
							+ sizeCode + "  can not be quit on this date";
					proxyPL.setErrorMessage("\t\t" + msgError);
					return msgError;
				}

				wInv.setDateInActive(Date.valueOf(routeTrans.getDateValue2().toLocalDate()));
				// Everything still in circulation is marked to be returned, so a circulation of 4
				// gives 4 to return.
				wInv.setQtyToBeReturnedDecreaseMax(wInv.getCircInventory());

				try {

					msgError = "Error when update wearer inventory for quit. ";
					pdWearerInventory.store(wInv);
					msgError = "Error when update with flag for quit wearer all garments in circulation.";
					Date date = Date.valueOf(LocalDate.now());
					garmentService.cancelOpenWorkOrders(wInv);

					logCanceledWorkOrderNumberList(proxyPL, wInv.getCanceledWorkOrderNumbers());

					// The automatic quit flag is dated at the earlier of today and the quit date:
					// quitting on the 20th when today is the 15th flags on the 15th; quitting on
					// the 12th flags on the 12th.
					pdWearerInventory.putAutomaticFlagQuitWearerInventory(date.compareTo(new Date(routeDate.getTime())) <= 0 ? date : new Date(routeDate.getTime()), wInv.getID(), false);

					if (hasModule(ABSModules.MERCHANDISEBUYOUTCHARGE)) {
						final MBYOProcessing mbyoProcessing = getBean(MBYOProcessing.class);
						CustomerExtraInfo cei = new CustomerExtraInfo(cust != null ? cust.getID() : -1L);

						try {
							pdCustomerExtraInfo.loadInfo(cei);
						} catch (NoDataFoundException sqle) {
							cei = null;
						}

						// Buyout records for this inventory need the MERCHANDISEBUYOUTCHARGE
						// module, extra info on the wearer's customer object, and cust's stored
						// extra info with the buyout charge set. A missing extra info record
						// counts as no charge.
						if (w.getCustomer().getCustomerExtraInfo() != null && cei != null && cei.isMerchandiseBuyoutCharge()) {
							mbyoProcessing.createMBYOPerWinv(cust != null ? cust.getID() : -1L, wInv.getID(), routeDate, null, false);
						}
					}
					return "";
				} catch (ServerArchipelException ex) {
					proxyPL.setErrorMessage("\t\t" + msgError);
					return msgError;
				}
			} else {
				msgError = "Wearer inventory cannot be found";
				return msgError;
			}
		} catch (ServerArchipelException | ProcessCancelledException ex) {
			proxyPL.setErrorMessage("\t\t" + msgError + " " + ex.getMessage());
			return msgError;
		}
	}

	/**
	 * Creates a wearer inventory transaction
	 *
	 * @param routeTrans
	 * @param cust       - Customer
	 * @param currentDate - current date
	 * @param dateForUpdate - used as date active when transaction has no register date
	 * @param params
	 * @return error/ success message when processing the addProduct
	 */
	public String processAddProduct(RouteTransaction routeTrans, Customer cust, Date currentDate, Date dateForUpdate, final ParamsRelatedProcessWearerTransMethods params) {
		String msgError = "Error on add product method";
		ProxyCallbackProgressListenerWithLogger proxyPL = params.getProxyPL();

		try {
			Wearer w = null;

			msgError = "Wearer does not exist anymore";
			// The wearer must still exist and have an employment, preferring sequence number 1,
			// before the inventory is created.
			w = checkIfExistsWearer(routeTrans.getWearer().getID(), proxyPL);
			if (w == null) {
				return msgError;
			}

			msgError = "Error when determining wearer employment!";
			WearerEmployment we = getWearerEmpl(w, proxyPL);
			if (we == null) {
				return msgError;
			}

			msgError = "Error importing wearer inventory!";
			// Full employment load; the wearer link is set again after it because the load
			// replaces it.
			pdWearerEmployment.load(we);
			we.setWearer(w);

			msgError = getTransInvDetail(routeTrans);
			if (!msgError.equals("")) {
				proxyPL.setWarningMessage("\t\t" + WARNING + msgError);
			}
			// The inventory's start date, DateValue1 without time, is also the date from which its
			// work order is planned.
			return processCreateWearerInvTrans(routeTrans, cust, we, Date.valueOf(routeTrans.getDateValue1().toLocalDate()), currentDate, dateForUpdate, params);

		} catch (Exception e) {
			proxyPL.setErrorMessage("\t\tError : " + e.getMessage());
			return msgError;
		}

	}

	/**
	 * Creates a wearer inventory transaction
	 *
	 * @param routeTrans
	 * @param cust       - Customer
	 * @param we         - wearer employment
	 * @param routeDate  - driving date of current processing route
	 * @param currentDate - current date
	 * @param dateForUpdate - used as date active when transaction has no register date
	 */
	public String processCreateWearerInvTrans(RouteTransaction routeTrans, Customer cust, WearerEmployment we,
											  Date routeDate, Date currentDate, Date dateForUpdate, final ParamsRelatedProcessWearerTransMethods params) {

		String msgError = "Error on creating wearer inventory method";

		WearerInventory updateWearerInventory = null;
		long updateWearerInventoryGradeID = -1L;

		long transTypeID = routeTrans.getRouteTransactionType().getID();
		ProxyCallbackProgressListenerWithLogger proxyPL = params.getProxyPL();

		// Holding back the work order applies only when WEARERINVENTORYSELECTION is 1 and a later
		// transaction of the matching kind exists for the wearer: another add-wearer for type 300,
		// otherwise another add-product or increase-quantity. The work order is then left to the
		// last such transaction.
		boolean existAnyOtherTransOfTheseTypes = params.getWearerInventorySelection() == 1 && (transTypeID == 300L
				? existsOtherTransAddWearerForThisWearer(routeTrans, params.getRouteTransactionList())
				: existsTransOfAddProductOrIncreaseInventoryForThisWearer(routeTrans, params.getRouteTransactionList()));

		// Add-wearer transactions check product, size, finishing method and emblem here, because
		// processAddWearerTrans does not.
		if (routeTrans.getRouteTransactionType().getID() == 300L) {
			msgError = existsProdSize(routeTrans.getNumberValue3(), routeTrans.getNumberValue4(), routeTrans.getNumberValue5(), routeTrans.getNumberValue6(), cust, proxyPL);
			if (!msgError.equals("")) {
				// Every failure exit calls generateWOIfLastRTWithError, so inventories queued by
				// earlier transactions still get their work order when this one was the last of
				// its kind.
				generateWOIfLastRTWithError(cust, we, routeDate, params, existAnyOtherTransOfTheseTypes);
				return msgError;
			}
		}

		boolean wiFound = false;

		// For add-product, the existing records of this product and size on the employment are
		// examined: one already inactive with nothing in circulation is deleted, one with an
		// inactive date up to the max date and no work order line is chosen for reuse, and a
		// special grade on any of them is remembered. Any deletion resets wiFound, which makes the
		// code below create a new record instead of updating.
		if (routeTrans.getRouteTransactionType().getID() == 302L) {
			List<WearerInventory> listWI = getProductSizePerWearer(routeTrans.getNumberValue3(), routeTrans.getNumberValue4(), -1, -1, we, cust, proxyPL);
			try {
				if (listWI != null && !listWI.isEmpty()) {
					wiFound = true;
					Iterator<WearerInventory> it = listWI.iterator();
					WearerInventory wi;
					while (it.hasNext()) {
						wi = it.next();
						// Inactive on or before today and with zero in circulation.
						if (wi.getDateInActive().compareTo(currentDate) <= 0 && wi.getCircInventory() == 0) {
							pdWearerInventory.deleteWearerInventory(wi.getID());
							wiFound = false;
						} else if (wi.getDateInActive().compareTo(ABSDateUtils.getABSMaxDate()) <= 0 && !pdWorkOrder.existsWorkOrderLine(wi)) {
							updateWearerInventory = wi;
						}
						if (wi.getSpecialGrade() != null) {
							updateWearerInventoryGradeID = wi.getSpecialGrade().getID();
						}
					}
				}
			} catch (Exception ex) {
				proxyPL.setErrorMessage("\t\t" + ex.getMessage());
			}
		}

		// The new record starts from its default values, then takes product and size from
		// NumberValue3 and NumberValue4.
		WearerInventory wi = new WearerInventory();
		wi.fillDefaultValues();
		wi.setWearerEmployment(we);
		wi.setProduct(new Product(routeTrans.getNumberValue3()));
		wi.setSizeDefinition(new SizeDefinition(routeTrans.getNumberValue4()));
		String prodCode = "";
		String sizeCode = "";
		msgError = "";
		try {
			msgError = "Product does not exists";
			prodCode = getCodeValue("PRODUCT", "PRODUCT_ID", routeTrans.getNumberValue3());
			msgError = "Size definition does not exists";
			sizeCode = getCodeValue("SIZEDEFINITION", "SIZEDEFINITION_ID", routeTrans.getNumberValue4());
		} catch (RuntimeException re) {
			throw re;
		} catch (Exception e) {
			generateWOIfLastRTWithError(cust, we, routeDate, params, existAnyOtherTransOfTheseTypes);
			return msgError;
		}

		long idFM = routeTrans.getNumberValue5();

		// Finishing method 0 means none was given: the first finishing method in the customer's
		// product list for this product and size is taken; if that entry has none, idFM stays 0
		// and the transaction fails further down.
		if (idFM == 0) {
			// no finishing method is set
			// determine the 'first finishing method' for this product and size and
			// customer
			try {
				ProductListPerCustomer plpc = pdProductListPerCustomer.getPLPCWithFirstFinishingMethod(cust.getID(), routeTrans.getNumberValue3(), routeTrans.getNumberValue4(),
						false);
				if (plpc.getFinishingMethod() != null) {
					idFM = plpc.getFinishingMethod().getID();
				}

			} catch (RuntimeException re) {
				generateWOIfLastRTWithError(cust, we, routeDate, params, existAnyOtherTransOfTheseTypes);
				throw re;
			} catch (Exception e) {
				generateWOIfLastRTWithError(cust, we, routeDate, params, existAnyOtherTransOfTheseTypes);
				msgError = "Error when determine first finishing method for customer " + cust.getNumber() + " product " + prodCode + " size " + sizeCode;
				return msgError;
			}
		}

		String finMethodCode = "";
		// Only a positive finishing method leads to creating the inventory; 0 or negative ends in
		// the no-finishing-method error.
		if (idFM > 0) {
			wi.setFinishingMethod(new FinishingMethod(idFM));
			try {
				msgError = "Finishing method ID " + idFM + "does not exists";
				finMethodCode = getCodeValue("FINISHINGMETHOD", "FINISHINGMETHOD_ID", idFM);
			} catch (RuntimeException re) {
				generateWOIfLastRTWithError(cust, we, routeDate, params, existAnyOtherTransOfTheseTypes);
				throw re;
			} catch (Exception e) {
				generateWOIfLastRTWithError(cust, we, routeDate, params, existAnyOtherTransOfTheseTypes);
				return msgError;
			}

			if (routeTrans.getNumberValue6() > 0) {
				wi.setEmblemTemplate(new EmblemTemplate(routeTrans.getNumberValue6()));
			}

			// Maximum inventory and changes per week come from NumberValue1 and NumberValue2,
			// truncated to int.
			wi.setMaxInventory((int) routeTrans.getNumberValue1());
			wi.setChangesPerWeek((int) routeTrans.getNumberValue2());

			// A missing DateValue1 falls back to dateForUpdate, the route date capped at today.
			wi.setDateActive(routeTrans.getDateValue1() != null ? Date.valueOf(routeTrans.getDateValue1().toLocalDate()) : dateForUpdate);
			wi.setDateInActive(Date.valueOf(routeTrans.getDateValue2().toLocalDate()));

			wi.setDateInActive(ABSDateUtils.getABSMaxDate());
			wi.setPersonalizedGarment(true);

			// Special grade from DoubleValue3; an unknown grade only produces a message and is set
			// anyway.
			long gradeID = (long) routeTrans.getDoubleValue3();
			if (gradeID > 0) {
				try {
					getCodeValue("QUALITYGRADE", "QUALITYGRADE_ID", gradeID);
				} catch (Exception e) {
					proxyPL.setMessage("\t\tRequested grade does not exists with ID: " + gradeID + " " + e.getMessage());
				}
				wi.setSpecialGrade(new QualityGrade(gradeID));
			}

			// The customer's product list entry must still be active; it is checked with the
			// transaction's own finishing method, not the one derived above.
			msgError = checkExistActivePLPC(routeTrans, cust.getID(), we.getWearer().getWearerNumber(), prodCode, sizeCode, finMethodCode);
			if (!"".equals(msgError)) {
				generateWOIfLastRTWithError(cust, we, routeDate, params, existAnyOtherTransOfTheseTypes);
				return msgError;
			}

			// check if product already exists on this wearer
			String check = checkIfProdSizeExistsPerWearer(routeTrans.getNumberValue3(), routeTrans.getNumberValue4(), routeTrans.getNumberValue5(), routeTrans.getNumberValue6(),
					we, cust, false, proxyPL); // circInvCondition = false to
			// enable import of old products
			// even if quantity = 0
			if (check.equals("")) {
				try {
					// Reuse stores the new values under the chosen record's ID and keeps its
					// special grade; when records were found but none was chosen, nothing is
					// written, though the inventory is still queued below. With no existing record
					// a new one is created.
					if (wiFound) {
						if (updateWearerInventory != null) {
							wi.setID(updateWearerInventory.getID());
							if (updateWearerInventoryGradeID > 0) {
								wi.setSpecialGrade(new QualityGrade(updateWearerInventoryGradeID));
							}
							pdWearerInventory.store(wi);
						}
					} else {
						pdWearerInventory.create(wi);
					}
				} catch (Exception e) {
					ExceptionHandlerServer.writeExceptionToLog(e, "An exception has occurred while processing the creation of wearer inventory: " + e.getMessage());
					generateWOIfLastRTWithError(cust, we, routeDate, params, existAnyOtherTransOfTheseTypes);
					return "Error storing wearer inventory for wearer " + we.getWearer().getWearerNumber() + " product " + prodCode + " size " + sizeCode + ".";
				}
				// Queued so the next work order generated for this wearer includes it.
				params.getWearerInventoriesForWorkOrders().add(wi);
				final long wearerId = we.getWearer().getID();

				// Last or only transaction of its kind for this wearer: generate the work order
				// now. Otherwise queue the transaction so the last one stamps its work order
				// number on it.
				if (!existAnyOtherTransOfTheseTypes) {
					return generateWorkOrder(routeTrans, cust, we, routeDate, params);
				} else if (params.getNoWorkOrderRTByWearerId() != null) {
					params.getNoWorkOrderRTByWearerId().computeIfAbsent(wearerId, k -> new ArrayList<>()).add(routeTrans);
				}
				return "";
			} else {
				generateWOIfLastRTWithError(cust, we, routeDate, params, existAnyOtherTransOfTheseTypes);
				msgError = "Error importing wearer inventory for wearer " + we.getWearer().getWearerNumber() + " product " + prodCode + " size " + sizeCode
						+ " finishing method " + finMethodCode + ". Inventory line already exists!";
				return msgError;
			}
		} else {
			generateWOIfLastRTWithError(cust, we, routeDate, params, existAnyOtherTransOfTheseTypes);
			msgError = "No finishing method for customer " + cust.getNumber() + " product " + prodCode + " size " + sizeCode + ".";
			return msgError;
		}
	}

	/**
	 * Returns "" when the customer's product list entry for the product, size and finishing method
	 * NumberValue5 is active. An inactive entry gives an error text; a failing lookup gives an
	 * error text that is also logged.
	 */
	private String checkExistActivePLPC(RouteTransaction routeTrans, long custId, long wearerNumber, String prodCode, String sizeCode, String finMethodCode) {
		String msgError = "";
		try {
			boolean existActivePLPC = pdProductListPerCustomer.isActivePLPC(custId, routeTrans.getNumberValue3(), routeTrans.getNumberValue4(), routeTrans.getNumberValue5());
			if (!existActivePLPC) {
				msgError = "Error importing wearer inventory for wearer " + wearerNumber + " product " + prodCode + " size " + sizeCode
						+ " finishing method " + finMethodCode + ": Product list per customer is no longer active";
			}
		} catch (Exception e) {
			msgError = "An exception has occurred while importing wearer inventory: " + e.getMessage();
			ExceptionHandlerServer.writeExceptionToLog(e, msgError);
		}
		return msgError;
	}

	/**
	 * Called when a transaction fails. If no later transaction of its kind exists for the wearer
	 * and earlier ones were queued, the queued inventories get their work order now, with the
	 * first queued transaction supplying reason code, reference, remark and grade, and each queued
	 * transaction receives the number. Otherwise nothing happens. Errors are reported, not thrown.
	 */
	public void generateWOIfLastRTWithError(Customer cust, WearerEmployment we, Date routeDate, final ParamsRelatedProcessWearerTransMethods params,
			boolean existAnyOtherTransOfTheseTypes) {

		if (!existAnyOtherTransOfTheseTypes) {
			long wearerId = we.getWearer().getID();
			final ProxyCallbackProgressListenerWithLogger proxyPL = params.getProxyPL();
			final Map<Long, List<RouteTransaction>> noWorkOrderRTByWearerId = params.getNoWorkOrderRTByWearerId();
			if (noWorkOrderRTByWearerId != null && ABSCollectionsUtils.isNotEmpty(noWorkOrderRTByWearerId.get(wearerId))) {
				try {
					// The failing transaction was never queued, so only the queued ones supply the
					// data here.
					final List<WorkOrder> workOrderList = generateWorkOrderForWI(routeDate, noWorkOrderRTByWearerId.get(wearerId).get(0), cust, we, params);
					if (workOrderList != null && !workOrderList.isEmpty()) {
						WorkOrder work = workOrderList.get(0);
						long woNumber = work.getWorkOrderNumber();
						String msgError = "Work order " + woNumber + " is created for wearer " + we.getWearer().getWearerNumber() + ".";
						proxyPL.setMessage("\t\t" + msgError);

						for (RouteTransaction rt : noWorkOrderRTByWearerId.get(wearerId)) {
							pdRouteTransaction.updateColumn("ROUTETRANSACTION", "WORKORDERNUMBER", rt.getID(), woNumber);
						}
					} else {
						String msgError = "No Work Order it is created for wearer " + we.getWearer().getWearerNumber() + ".";
						proxyPL.setMessage("\t\t" + msgError);
					}
				} catch (ServerArchipelException | ProcessCancelledException e) {
					proxyPL.setErrorMessage("\t\tError: " + e.getMessage());
					ExceptionHandlerServer.writeExceptionToLog(e, "");
				}
			}
		}
	}

	/**
	 * Generates the work order for this transaction together with all inventories queued for the
	 * wearer. On success the wearer's queue is cleared and "" returned; otherwise the
	 * no-work-order text is reported and returned, so the transaction is stored as failed although
	 * its inventory was already saved.
	 */
	private String generateWorkOrder(RouteTransaction routeTrans, Customer cust, WearerEmployment we, Date routeDate, final ParamsRelatedProcessWearerTransMethods params) {
		String msgError = null;
		long woNumber = generateWorkOrderImportPDA(routeDate, routeTrans, cust, we, params);
		if (woNumber > -1) {
			msgError = "Work order " + woNumber + " is created for wearer " + we.getWearer().getWearerNumber() + ".";
			ProxyCallbackProgressListenerWithLogger proxyPL = params.getProxyPL();
			proxyPL.setMessage("\t\t" + msgError);
			Map<Long, List<RouteTransaction>> noWorkOrderRTByWearerId = params.getNoWorkOrderRTByWearerId();
			if (noWorkOrderRTByWearerId != null) {
				noWorkOrderRTByWearerId.remove(we.getWearer().getID());
			}
			return "";
		} else {
			msgError = "No Work Order it is created for wearer " + we.getWearer().getWearerNumber() + ".";
			params.getProxyPL().setMessage("\t\t" + msgError);
			return msgError;
		}
	}

	/**
	 * Check if customer has this wearer in his records
	 *
	 * @param wID     the wearer ID set in the wearer inventory transaction
	 * @param proxyPL
	 * @return Wearer - wearer of customer (could be null)
	 */
	public Wearer checkIfExistsWearer(long wID, ProxyCallbackProgressListenerWithLogger proxyPL) {

		// Reading the WEARER row back by its own ID gives the same ID only when the row exists;
		// any other result, or a checked exception, gives null. Only the mismatch and the load
		// failure are reported to proxyPL, and runtime exceptions propagate.
		String msgError = "Error on checking if exists wearer method";
		Wearer w = null;
		try {
			// check if the wearer returned by customer exists
			long idW = HelperService.getIDByCode(WEARER_TABLE, "wearer_ID", "wearer_ID", wID);

			if (idW != wID) {
				msgError = WEARER_DOES_NOT_EXIST;
				proxyPL.setErrorMessage("\t\t" + msgError);
				return null;
			}

			w = new Wearer(idW);
			try {
				pdWearer.load(w);
			} catch (Exception ex) {
				msgError = "Error when load wearer ";
				proxyPL.setErrorMessage("\t\t" + msgError + ex.getMessage());
				return null;
			}

			return w;
		} catch (RuntimeException re) {
			throw re;
		} catch (Exception ex) {
			msgError = WEARER_DOES_NOT_EXIST;
			return null;
		}
	}

	/**
	 * Decrease quantity of the wearer inventory related to routeTrans.
	 *
	 * @param routeTrans
	 * @param routeDate
	 * @param settingFlagReturnItems
	 * @param proxyPL
	 * @return error/ success message when processing the decrease quantity
	 */
	public String processDecreaseQtyProductTrans(RouteTransaction routeTrans, Date routeDate, int settingFlagReturnItems, int makeCircEqualToMaxOnChangeMax, Date currentDate, ProxyCallbackProgressListenerWithLogger proxyPL) {
		// The DTO carries the current step's error text so the outer catch can report whichever
		// step failed; the text is updated before each step.
		FlagsProcessingDTO flagsProcessingDTO = new FlagsProcessingDTO();
		try {
			Wearer wearer = null;
			String msgError = "Error on decreasing quantity product method";
			try {
				msgError = "Wearer does not exist anymore";
				flagsProcessingDTO.setErrorMessage(msgError);
				wearer = checkIfExistsWearer(routeTrans.getWearer().getID(), proxyPL);
				if (wearer == null) {
					return msgError;
				}
			} catch (Exception e) {
				proxyPL.setErrorMessage("\t\tError : " + e.getMessage());
				ExceptionHandlerServer.writeExceptionToLog(e, GENERIC_ERROR);
				return msgError;
			}

			msgError = "Product does not exist for this wearer";
			flagsProcessingDTO.setErrorMessage(msgError);

			// check if wearer has this product_ID+size_ID
			WearerEmployment we = getWearerEmpl(wearer, proxyPL);
			List<WearerInventory> listWI = getWearerInvForProdSizePerWearer(routeTrans.getNumberValue3(), routeTrans.getNumberValue4(), wearer, we, proxyPL);

			if (listWI.isEmpty()) {
				return msgError;
			}

			// A wearer without customer gets the customer ID from the WEARER table, because
			// getCustomerExtraInfoForMBYO reads it.
			if (routeTrans.getWearer().getCustomer() == null) {
				final long customerID = HelperService
						.getObjectByCode(WEARER_TABLE, "CUSTOMER_ID", 1, new String[] { "WEARER_ID" }, new Object[] { routeTrans.getWearer().getID() }, Long.class).longValue();
				routeTrans.getWearer().setCustomer(new Customer(customerID));
			}

			CustomerExtraInfo customerExtraInfo = getCustomerExtraInfoForMBYO(routeTrans);

			final Iterator<WearerInventory> itWearerInv = listWI.iterator();
			WearerInventory wearerInventory;
			// Each matching inventory is handed to FlagsProcessor with the same settings; the DTO
			// is reused and only its wearer inventory changes between rounds.
			while (itWearerInv.hasNext()) {
				wearerInventory = itWearerInv.next();
				flagsProcessingDTO.setRouteTransaction(routeTrans);
				flagsProcessingDTO.setRouteDate(routeDate);
				flagsProcessingDTO.setSettingFlagReturnItems(settingFlagReturnItems);
				flagsProcessingDTO.setMakeCircEqualToMaxOnChangeMax(makeCircEqualToMaxOnChangeMax);
				flagsProcessingDTO.setCurrentDate(currentDate);
				flagsProcessingDTO.setWearer(wearer);
				flagsProcessingDTO.setCustomerExtraInfo(customerExtraInfo);
				flagsProcessingDTO.setWearerInventory(wearerInventory);
				getBean(FlagsProcessor.class).processAttachOrRemoveFlags(flagsProcessingDTO);
			}
			return "";
		} catch (Exception ex) {
			if (proxyPL != null) {
				proxyPL.setErrorMessage("\t\t" + flagsProcessingDTO.getErrorMessage());
			}
			ExceptionHandlerServer.writeExceptionToLog(ex, GENERIC_ERROR);
			return flagsProcessingDTO.getErrorMessage();
		}
	}

	/**
	 * Gives null without the MERCHANDISEBUYOUTCHARGE module or when the customer has no extra info
	 * record.
	 */
	private CustomerExtraInfo getCustomerExtraInfoForMBYO(RouteTransaction routeTrans) throws ServerArchipelException {
		CustomerExtraInfo customerExtraInfo = null;
		boolean hasMBYO = hasModule(ABSModules.MERCHANDISEBUYOUTCHARGE);
		if (hasMBYO) {
			customerExtraInfo = new CustomerExtraInfo(routeTrans.getWearer().getCustomer().getID());
			try {
				pdCustomerExtraInfo.loadInfo(customerExtraInfo);
			} catch (NoDataFoundException sqle) {
				customerExtraInfo = null;
			}
		}
		return customerExtraInfo;
	}

	/**
	 * check if wearer inventory information is correct
	 *
	 * @param routeTrans route transaction
	 * @return <br>
	 * "" - wearer inventory data are correct <br>
	 * msgError <> "" - error received back from checking
	 */
	public String getTransInvDetail(RouteTransaction routeTrans) {
		// Add-wearer transactions (type 300) are not checked here. For other types a missing
		// product or size returns its message; runtime exceptions propagate.
		String msg = null;
		if (routeTrans.getRouteTransactionType().getID() != 300) {
			msg = "Product does not exists";
			try {
				getCodeValue("PRODUCT", "PRODUCT_ID", routeTrans.getNumberValue3());
				msg = "Size definition  does not exists";
				getCodeValue("SIZEDEFINITION", "SIZEDEFINITION_ID", routeTrans.getNumberValue4());
			} catch (RuntimeException re) {
				throw re;
			} catch (Exception e) {
				return msg;
			}
		}
		return "";
	}

	/**
	 * Increase quantity of the wearer inventory related to routeTrans.
	 *
	 * @param routeTrans route transaction
	 * @param customer   - current customer
	 * @return error/ success message when processing the increase quantity
	 */
	public String processIncreaseQtyProductTrans(RouteTransaction routeTrans, Date routeDate, Customer customer, final ParamsRelatedProcessWearerTransMethods params) {

		String msgError = "Error on increasing quantity product method";
		// Same hold-back rule as in processCreateWearerInvTrans, looking for later add-product or
		// increase-quantity transactions of this wearer.
		boolean existAnyOtherTransOfTheseTypes = params.getWearerInventorySelection() == 1
				&& existsTransOfAddProductOrIncreaseInventoryForThisWearer(routeTrans, params.getRouteTransactionList());

		ProxyCallbackProgressListenerWithLogger proxyPL = params.getProxyPL();

		WearerEmployment we = null;
		try {
			Wearer w = null;
			try {
				msgError = "Wearer does not exist anymore";
				w = checkIfExistsWearer(routeTrans.getWearer().getID(), proxyPL);
				if (w == null) {
					return msgError;
				}
			} catch (Exception e) {
				proxyPL.setErrorMessage("\t\tError : " + e.getMessage());
				ExceptionHandlerServer.writeExceptionToLog(e, GENERIC_ERROR);
				return msgError;
			}

			msgError = "Error while determining wearer employment";
			we = getWearerEmpl(w, proxyPL);
			if (we == null) {
				return msgError;
			}

			msgError = "Product does not exist for this wearer";
			List<WearerInventory> listWI = getWearerInvForProdSizePerWearer(routeTrans.getNumberValue3(), routeTrans.getNumberValue4(), w, we, proxyPL);

			if (listWI == null || listWI.isEmpty()) {
				generateWOIfLastRTWithError(customer, we, routeDate, params, existAnyOtherTransOfTheseTypes);
				return msgError;
			}
			Iterator<WearerInventory> itWearerInv = listWI.iterator();
			WearerInventory wInv;
			// Only the first matching inventory is changed; other records of the same product and
			// size are left alone.
			if (!itWearerInv.hasNext()) {
				return "";
			}
			wInv = itWearerInv.next();
			int maxInventoryTrans = (int) routeTrans.getNumberValue1();
			int chgTrans = (int) routeTrans.getNumberValue2();

			// A pending return quantity shrinks by the rise of the maximum, never below 0: max 5
			// to 7 with 3 pending leaves 1; max 5 to 10 with 3 pending leaves 0; max 5 to 4 with 3
			// pending leaves 4.
			if (wInv.getQtyToBeReturnedDecreaseMax() > 0) {
				int diffNewOldMaxInv = maxInventoryTrans - wInv.getMaxInventory();
				int newQtyToBeReturnedDecreaseMax = wInv.getQtyToBeReturnedDecreaseMax() - diffNewOldMaxInv;
				wInv.setQtyToBeReturnedDecreaseMax(newQtyToBeReturnedDecreaseMax >= 0 ? newQtyToBeReturnedDecreaseMax : 0);
			}

			// The old maximum is kept as the temporary maximum before the new one is set.
			wInv.setTemporaryMaxInventory(wInv.getMaxInventory());
			wInv.setMaxInventory(maxInventoryTrans);
			wInv.setChangesPerWeek(chgTrans);

			long gradeID = (long) routeTrans.getDoubleValue3();
			// The grade is only checked for existence; it is not set on the inventory.
			if (gradeID > 0) {
				msgError = "Requested grade does not exists when try to increase qty on a wearer inventory record";
				getCodeValue("QUALITYGRADE", "QUALITYGRADE_ID", gradeID);
			}

			msgError = "Product does not exists when try to increase qty on a wearer inventory record";
			String prodCode = getCodeValue("PRODUCT", "PRODUCT_ID", routeTrans.getNumberValue3());
			msgError = "Size definition does not exists when try to increase qty on a wearer inventory record";
			String sizeCode = getCodeValue("SIZEDEFINITION", "SIZEDEFINITION_ID", routeTrans.getNumberValue4());
			try {
				msgError = "Error when update wearer inventory record for wearer : " + w.getWearerNumber() + " Product " + prodCode + " Size " + sizeCode;
				// The stored inventory is queued for the wearer's next work order, which is then
				// generated now or held back as for added products.
				pdWearerInventory.store(wInv);
				params.getWearerInventoriesForWorkOrders().add(wInv);
				final long wearerId = we.getWearer().getID();

				if (!existAnyOtherTransOfTheseTypes) {
					return generateWorkOrder(routeTrans, customer, we, routeDate, params);
				} else if (params.getNoWorkOrderRTByWearerId() != null) {
					params.getNoWorkOrderRTByWearerId().computeIfAbsent(wearerId, k -> new ArrayList<>()).add(routeTrans);
				}
				return "";
			} catch (Exception ex) {
				generateWOIfLastRTWithError(customer, we, routeDate, params, existAnyOtherTransOfTheseTypes);
				proxyPL.setErrorMessage("\t\tError : " + ex.getMessage());
				ExceptionHandlerServer.writeExceptionToLog(ex, GENERIC_ERROR);
				return msgError;
			}
		} catch (ServerArchipelException | ProcessCancelledException ex) {
			// we is null when the failure came before the employment was found, so no queued work
			// order can be attempted.
			if (we != null) {
				generateWOIfLastRTWithError(customer, we, routeDate, params, existAnyOtherTransOfTheseTypes);
			}
			proxyPL.setErrorMessage("\t\tError : " + ex.getMessage());
			ExceptionHandlerServer.writeExceptionToLog(ex, GENERIC_ERROR);
			return msgError;
		}
	}

	/**
	 * Changes the current product/ size of a wearer inventory by a replacement work order.
	 *
	 * @param invTrans
	 * @param cust
	 * @param routeDate
	 * @param settingActivateReplacementFlag
	 * @param proxyPL
	 * @return error/ success message when processing the wearer inventory change
	 */
	public String processExchangeProductTrans(RouteTransaction invTrans, Customer cust, Date routeDate, int settingActivateReplacementFlag, ProxyCallbackProgressListenerWithLogger proxyPL) {
		String msgError = "Error on exchangeProduct method";

		try {

			Wearer w = null;
			try {
				msgError = "Wearer does not exist anymore";
				w = checkIfExistsWearer(invTrans.getWearer().getID(), proxyPL);
				if (w == null) {
					return msgError;
				}
			} catch (Exception e) {
				proxyPL.setErrorMessage("\t\tError : " + e.getMessage());
				ExceptionHandlerServer.writeExceptionToLog(e, "Error" + e.getMessage()); //$NON-NLS-1$
				return msgError;
			}

			// take the wearer employment info
			try {
				WearerEmployment we = getWearerEmpl(w, proxyPL);
				pdWearerEmployment.loadRelatedInfo(we);
				long newProdID = 0;
				long newSizeID = 0;
				long fmID = 0;
				long embTmpID = 0;

				newProdID = invTrans.getNumberValue3();
				newSizeID = invTrans.getNumberValue4();
				fmID = invTrans.getNumberValue5();
				embTmpID = invTrans.getNumberValue6();

				// The target product, size, finishing method and emblem must exist and must not
				// already be on the employment; the true flag adds the circulation and maximum
				// conditions to that search.
				msgError = checkIfProdSizeExistsPerWearer(newProdID, newSizeID, fmID, embTmpID, we, cust, true, proxyPL);
				if (!msgError.equals(""))
					return msgError;

				// before we make the replacement, check if there are no existing wearer inventories for the desired product and size that still have unique items
				// linked to them.
				// if there is such a wearer inventory, give back the error to the user so that they can fix this manually.

				final WearerInventory wearerInventory = pdWearerInventory.
						getOldWearerInventoryWithUniqueItemsLinked(newProdID, newSizeID, we != null ? we.getID() : -1L);

				if (wearerInventory != null) {
					msgError = "There is an existing wearer inventory for product " + wearerInventory.getProduct().getCode() +
							", size " + wearerInventory.getSizeDefinition().getCode()
							+ " that cannot be deleted due to unique items still being linked, please fix this and try again for wearer " + w.getWearerNumber() + ".";
					return msgError;
				}

				// first delete the old wearer inventory since we have no uniques assigned
				pdWearerInventory.deleteWearerInventoryWithoutMaxInvAndCircInv(newProdID, newSizeID, we != null ? we.getID() : -1L);

				msgError = "Error on Product size change function!";

				List<ReplacementRenewal> selections = null;
				// One replacement selection from the current product and size to the target; an
				// empty result means productSizeChange failed and logged it.
				selections = productSizeChange(we, invTrans, routeDate);

				if (selections == null || selections.isEmpty()) {
					return msgError;
				}

				msgError = "Replacement : Error, please see log file of this process: ";
				ReplacementRenewalProcedure replren = getBean(ReplacementRenewalProcedure.class);

				// The requested date is the next delivery date from the day after the route date
				// at the employment's delivery point.
				long dpID = pdWearer.getDeliveryPointOfEmployment(w.getID(), we != null ? (int) we.getSequenceNumber() : -1);
				Date requestedDate = contractService.getNextDeliveryDateWithRouteStop(ABSDateUtils.getDatePlusDays(routeDate, 1),
						we != null ? we.getWearer().getCustomer().getID() : -1L, -1L, 2, true, dpID);

				OrderPriority orderPriority = retrieveOrderPriority();

				replren.setDiffCircMethod(1);

				String workOrderRef = invTrans.getStringValue6();
				String workOrderRemark = invTrans.getStringValue7();
				// A reason code that cannot be loaded is reported, and the DTO then gets the
				// unloaded object, or null when the transaction has none.
				ReasonCode reasonCode = retrieveReasonCode(invTrans, proxyPL);

				final DTOWoReplacement dto = createDTOWoReplacement(invTrans, settingActivateReplacementFlag, we, reasonCode, selections, requestedDate, orderPriority, workOrderRef,
						workOrderRemark);
				List<WorkOrder> woList = replren.replaceSelectionsOnTrans(null, we != null ? we.getWearer().getID() : -1L, null, 4, -1L, false, dto, null);

				// Each created work order number is stored on the transaction; none created
				// returns an error. Buyout records are created only after success.
				final String woListError = processWOList(invTrans, cust, proxyPL, "", woList);
				if (!woListError.isEmpty()) {
					return woListError;
				}

				processMerchandiseBuyoutCharge(invTrans, cust, routeDate);

				return "";

			} catch (ServerArchipelException | ProcessCancelledException e) {
				if (proxyPL != null) {
					proxyPL.setErrorMessage("\t\tError : " + e.getMessage());
				}
				ExceptionHandlerServer.writeExceptionToLog(e, GENERIC_ERROR);
				return msgError;
			}
		} catch (ProcessCancelledException ex) {
			ExceptionHandlerServer.writeExceptionToLog(ex, GENERIC_ERROR);
			proxyPL.setErrorMessage("\t\tError : " + ex.getMessage());
			return msgError;
		}
	}

	/**
	 * Start date is DateValue1 and expected date DateValue2, both without time; the activation
	 * flag comes from the ACTIVATEREPLACEMENTFLAG setting and the special grade from DoubleValue3
	 * truncated to long.
	 */
	private DTOWoReplacement createDTOWoReplacement(RouteTransaction invTrans, int settingActivateReplacementFlag, WearerEmployment we, ReasonCode reasonCode,
			List<ReplacementRenewal> selections, Date requestedDate, OrderPriority orderPriority, String workOrderRef, String workOrderRemark) {
		DTOWoReplacement dto = new DTOWoReplacement(workOrderRef, Date.valueOf(invTrans.getDateValue1().toLocalDate()), requestedDate, reasonCode);
		dto.setCustomerID(we != null ? we.getWearer().getCustomer().getID() : -1L);
		dto.setSelections(selections);
		dto.setDeliverFrom(2);
		dto.setActivateFlag(settingActivateReplacementFlag);
		dto.setExpectedDate(Date.valueOf(invTrans.getDateValue2().toLocalDate()));
		dto.setRemark(workOrderRemark);
		dto.setPriorityID(orderPriority.getID());
		dto.setSpecialGradeID((long) invTrans.getDoubleValue3());
		dto.setRouteTransactionID(invTrans.getID());
		dto.setRouteTransactionTypeID(invTrans.getRouteTransactionType().getID());
		return dto;
	}

	/**
	 * Default work order priority, asked for with true; when none exists, a priority object built
	 * from the WORKORDER type value is used.
	 */
	private OrderPriority retrieveOrderPriority() throws ServerArchipelException {
		OrderPriority orderPriority = null;
		orderPriority = pdOrderPriority.getDefaultPriority(OrderPriority.OrderType.WORKORDER, true);
		if (orderPriority == null) {
			orderPriority = new OrderPriority(OrderPriority.OrderType.WORKORDER.getValue());
		}
		return orderPriority;
	}

	/**
	 * Creates buyout records for the transaction's wearer inventory only with the module, a wearer
	 * inventory on the transaction, and customer extra info whose buyout charge is set.
	 */
	private void processMerchandiseBuyoutCharge(RouteTransaction invTrans, Customer cust, Date routeDate) throws ServerArchipelException {
		if (hasModule(ABSModules.MERCHANDISEBUYOUTCHARGE) && invTrans.getWearerInventory() != null) {
			CustomerExtraInfo cei = new CustomerExtraInfo(cust.getID());

			try {
				pdCustomerExtraInfo.loadInfo(cei);
			} catch (NoDataFoundException sqle) {
				cei = null;
			}

			if (cei != null && cei.isMerchandiseBuyoutCharge()) {
				final MBYOProcessing mbyoProcessing = getBean(MBYOProcessing.class);
				mbyoProcessing.createMBYOPerWinv(cust.getID(), invTrans.getWearerInventory().getID(), routeDate, null, false);
			}
		}
	}

	/**
	 * Returns the loaded reason code. When loading fails it returns the unloaded object, or null
	 * when the transaction has no reason code; proxyPL may be null.
	 */
	private ReasonCode retrieveReasonCode(RouteTransaction invTrans, ProxyCallbackProgressListenerWithLogger proxyPL) {
		ReasonCode reasonCode = null;
		long reasonCodeID = -1;
		try {
			reasonCode = new ReasonCode(invTrans.getReasonCode().getID());
			pdReasonCode.load(reasonCode);
		} catch (Exception e) {
			if (proxyPL != null) {
				proxyPL.setErrorMessage("\t\tError : " + e.getMessage());
			}
			ExceptionHandlerServer.addToLogOnly("Error loading info for reasonCode ID " + reasonCodeID);
		}
		return reasonCode;
	}

	/**
	 * Stores each work order number on the transaction in turn, so the last one stays stored, and
	 * reports all numbers in one line. Returns msgError unchanged when work orders exist,
	 * otherwise a no-work-order error, which lets replacementWhenUiWasRagged pass its wearer
	 * mismatch text through.
	 */
	private String processWOList(RouteTransaction invTrans, Customer cust, ProxyCallbackProgressListenerWithLogger proxyPL, String msgError, List<WorkOrder> woList)
			throws ServerArchipelException {
		if (ABSCollectionsUtils.isNotEmpty(woList)) {
			StringBuilder buff = new StringBuilder("\t");
			buff.append("Replacement: Work order(s) created:");
			for (WorkOrder woGen : woList) {
				invTrans.setWorkOrderNumber(woGen.getWorkOrderNumber());
				pdRouteTransaction.store(invTrans);
				buff.append(woGen.getWorkOrderNumber());
				buff.append("; ");
			}
			if (proxyPL != null) {
				proxyPL.setMessage("\t\t" + buff.toString());
			}
		} else {
			msgError = "Customer " + cust.getName() + " " + "Replacement: no work orders created, please check log file for existing work orders ";
			if (proxyPL != null) {
				proxyPL.setErrorMessage("\t\t" + msgError);
			}
		}
		return msgError;
	}

	/**
	 * Returns the employment with sequence number 1, or the last one in the list when none has it;
	 * each visited employment gets w as its wearer. Sequence numbers 2, 1, 3 give 1; 2, 3 give 3.
	 * A missing or empty list gives null, and errors are reported and give null.
	 */
	public WearerEmployment getWearerEmpl(Wearer w, ProxyCallbackProgressListenerWithLogger proxyPL) {
		WearerEmployment we = null;
		// take the wearer employment info
		try {
			List weList = w.getWearerEmployments();
			if (weList != null && !weList.isEmpty()) {
				WearerEmployment wearerEmplIt;
				Iterator itWE = weList.iterator();
				while (itWE.hasNext()) {
					wearerEmplIt = (WearerEmployment) itWE.next();
					we = wearerEmplIt;
					we.setWearer(w);
					if (we.getSequenceNumber() == 1) {
						break;
					}
				}
			}
			if (we != null) {
				return we;
			} else {
				return null;
			}
		} catch (Exception ex) {
			if (proxyPL != null) {
				proxyPL.setErrorMessage("\t\t" + ex.getMessage());
			}
			return null;
		}
	}

	/**
	 * Checks each positive ID in turn, product, size, then finishing method, by reading it back
	 * through its own ID column; the first missing one is reported and returned. The emblem
	 * template check only requires its CUSTOMER_ID lookup not to throw. IDs of 0 or less are not
	 * checked, and proxyPL may be null.
	 */
	public String existsProdSize(long pID, long sID, long fID, long tID, Customer cust, ProxyCallbackProgressListenerWithLogger proxyPL) {

		String msgError = "Error when checking if product, size, fm exists method";
		long prodID = -1;
		long sizeID = -1;
		long finID = -1;

		if (pID > 0) {
			try {
				msgError = "Product " + pID + " does not exist any longer!";
				prodID = HelperService.getIDByCode("PRODUCT", "PRODUCT_ID", "PRODUCT_ID", pID);
				if (prodID != pID) {
					if (proxyPL != null)
						proxyPL.setErrorMessage("\t\t" + msgError);
					return msgError;
				}
			} catch (Exception ex) {
				if (proxyPL != null)
					proxyPL.setErrorMessage("\t\t" + msgError + " " + ex.getMessage());
				return msgError;
			}
		}

		if (sID > 0) {
			try {
				msgError = "Size " + sID + " does not exist any longer!";
				sizeID = HelperService.getIDByCode("SIZEDEFINITION", "SIZEDEFINITION_ID", "SIZEDEFINITION_ID", sID);
				if (sizeID != sID) {
					if (proxyPL != null)
						proxyPL.setErrorMessage("\t\t" + msgError);
					return msgError;
				}
			} catch (Exception ex) {
				if (proxyPL != null)
					proxyPL.setErrorMessage("\t\t" + msgError + " " + ex.getMessage());
				return msgError;
			}
		}

		if (fID > 0) {
			try {
				msgError = "Fin method " + fID + " does not exist any longer!";
				finID = HelperService.getIDByCode("FINISHINGMETHOD", "FINISHINGMETHOD_ID", "FINISHINGMETHOD_ID", fID);
				if (finID != fID) {
					if (proxyPL != null)
						proxyPL.setErrorMessage("\t\t" + msgError);
					return msgError;
				}
			} catch (Exception ex) {
				if (proxyPL != null)
					proxyPL.setErrorMessage("\t\t" + msgError + " " + ex.getMessage());
				return msgError;
			}
		}

		if (tID > 0) {
			try {
				msgError = "Emblem template " + tID + " does not exist any longer for customer " + cust.getNumber();
				HelperService.getIDByCode("EMBLEMTEMPLATE", "EMBLEMTEMPLATE_ID", "CUSTOMER_ID", tID);
			} catch (Exception ex) {
				if (proxyPL != null)
					proxyPL.setErrorMessage("\t\t" + msgError + " " + ex.getMessage());
				return msgError;
			}
		}
		return "";
	}

	/**
	 * Returns the CODE of the record of the given table with the given id, or idStr when no code is set
	 *
	 * @param tableName
	 * @param idStr
	 * @param idValue
	 * @return rtn String
	 */
	public String getCodeValue(String tableName, String idStr, long idValue) throws ServerArchipelException {

		// Returns idStr unchanged when it is null or empty. Otherwise reads the CODE column; any
		// lookup failure becomes ExhaustedResultSetException, which callers treat as not found
		// after presetting their message. A null or empty code returns idStr, so a product without
		// code gives "PRODUCT_ID".
		if (idStr == null || "".equals(idStr))
			return idStr;
		else {
			String rtn = "";
			String[] codeFld = new String[1];
			codeFld[0] = idStr;
			Long[] codeVal = new Long[1];
			codeVal[0] = Long.valueOf(idValue);
			String fldName = "CODE";

			try {
				rtn = (String) HelperService.getObjectByCode(tableName, fldName, 1, codeFld, codeVal);
			} catch (Exception ex) {
				rtn = "";
				throw new ExhaustedResultSetException("No data found !", ex);
			}
			if (rtn == null || "".equals(rtn))
				rtn = idStr;

			return rtn;
		}

	}

	/**
	 * Check if this product+size already exists on wearer's list of products
	 *
	 * @param pID               - product ID
	 * @param sID               - size ID
	 * @param fID               - finishing method
	 * @param tID               - emblem template
	 * @param cust              - current customer
	 * @param we                - wearer employment
	 * @param circInventoryCondition
	 * @param proxyPL
	 */
	public String checkIfProdSizeExistsPerWearer(long pID, long sID, long fID, long tID, WearerEmployment we, Customer cust, boolean circInventoryCondition,
			ProxyCallbackProgressListenerWithLogger proxyPL) {

		// Returns "" when the IDs are valid and no matching record exists on employment we; a
		// match is reported and returned as a duplicate text, and any exception returns
		// GENERIC_ERROR. Finishing method and emblem narrow the search only when positive.
		String msgError = "Error when checking if product,size,fm exists per wearer method";
		try {
			msgError = existsProdSize(pID, sID, fID, tID, cust, proxyPL);
			if (!msgError.equals(""))
				return msgError;

			msgError = "Product does not exists";
			String prodCode = getCodeValue("PRODUCT", "PRODUCT_ID", pID);

			msgError = "Size definition does not exists";
			String sizeCode = getCodeValue("SIZEDEFINITION", "SIZEDEFINITION_ID", sID);

			msgError = "Fin method does not exists";
			String finCode = "";
			if (fID > 0) {
				finCode = getCodeValue("FINISHINGMETHOD", "FINISHINGMETHOD_ID", fID);
			}
			// get wearer inventory
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("product", 1, Long.valueOf(pID), 9);
			sc.addCondition("sizeDefinition", 1, Long.valueOf(sID), 9);

			if (fID > 0)
				sc.addCondition("finishingMethod", 1, Long.valueOf(fID), 9);
			if (tID > 0)
				sc.addCondition("emblemTemplate", 1, Long.valueOf(tID), 9);
			sc.addCondition("weareremployment_id", 1, Long.valueOf(we.getID()), 9);
			// processExchangeProductTrans passes true to add conditions on circulation and
			// maximum; processCreateWearerInvTrans passes false so empty records count too.
			if (circInventoryCondition) {
				sc.addCondition("circInventory", 3, Integer.valueOf(0), 9);
				sc.addCondition("maxInventory", 3, Integer.valueOf(0), 9);
			}
			List<WearerInventory> listWI = pdWearerInventory.getCollection(sc);

			if (listWI == null || listWI.isEmpty()) {
				return "";
			} else {
				msgError = "Product " + prodCode + " size " + sizeCode + " fin method " + finCode + " already exist for this wearer " + we.getWearer().getWearerNumber();
				proxyPL.setErrorMessage("\t\t" + msgError);
				return msgError;
			}
		} catch (Exception ex) {
			if (proxyPL != null)
				proxyPL.setErrorMessage("\t\t" + ex.getMessage());
			return GENERIC_ERROR;
		}
	}

	/**
	 * Retrieves a list of wearer inventories for a product + size combination
	 *
	 * @param pID
	 * @param sID
	 * @param fID
	 * @param tID
	 * @param we     wearer employment for which the checking is made
	 * @param cust   - current customer
	 * @param proxyPL
	 * @return List of wearer inventories
	 */
	private List<WearerInventory> getProductSizePerWearer(long pID, long sID, long fID, long tID, WearerEmployment we, Customer cust, ProxyCallbackProgressListenerWithLogger proxyPL) {

		// Returns all records of the product and size on employment we, narrowed by a positive
		// finishing method; tID is only validated. Invalid IDs or errors give an empty list.
		try {
			boolean bOkProdSize;
			bOkProdSize = existsProdSize(pID, sID, fID, tID, cust, proxyPL).equals("");
			if (!bOkProdSize)
				return new ArrayList<>();
			// get wearer inventory
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("product", 1, Long.valueOf(pID), 9);
			sc.addCondition("sizeDefinition", 1, Long.valueOf(sID), 9);
			if (fID > 0)
				sc.addCondition("finishingMethod", 1, Long.valueOf(fID), 9);
			sc.addCondition("weareremployment_id", 1, Long.valueOf(we.getID()), 9);
			return pdWearerInventory.getCollection(sc);
		} catch (Exception ex) {
			proxyPL.setErrorMessage("\t\tError: " + ex.getMessage());
			return new ArrayList<>();
		}
	}

	/**
	 * Generate a work order related to wearer inventory with ID set in invtrans
	 *
	 * @param dateRoute
	 * @param routeTrans
	 * @param cust       - current customer
	 * @param we         - wearer employment
	 * @param params
	 * @return workOrderNumber of generated work order (-1 if not generate)
	 */
	public long generateWorkOrderImportPDA(Date dateRoute, RouteTransaction routeTrans, Customer cust, WearerEmployment we, final ParamsRelatedProcessWearerTransMethods params) {

		// Stores the first generated work order number on the transaction and returns it, or -1
		// when none was created or generation failed. With holding back active, the number is also
		// written to the queued transactions or, for add-wearer, to those sharing its master.
		try {
			List<WorkOrder> workOrderList = generateWorkOrderForWI(dateRoute, routeTrans, cust, we, params);
			if (workOrderList == null || workOrderList.isEmpty()) {
				return -1;
			}
			WorkOrder work = workOrderList.get(0);
			routeTrans.setWorkOrderNumber(work.getWorkOrderNumber());
			pdRouteTransaction.store(routeTrans);

			// Reads the wearer's queue before generateWorkOrder clears it.
			if (params.getWearerInventorySelection() == 1) {
				long wearerId = we.getWearer().getID();
				final Map<Long, List<RouteTransaction>> noWorkOrderRTByWearerId = params.getNoWorkOrderRTByWearerId();
				updateWorkOrderForPreviousAddProductOrIncreaseInventoryForThisWearer(routeTrans, work, noWorkOrderRTByWearerId.get(wearerId));
			}
			return routeTrans.getWorkOrderNumber();

		} catch (ServerArchipelException | ProcessCancelledException e) {
			params.getProxyPL().setErrorMessage("\t\tError: " + e.getMessage());
			ExceptionHandlerServer.writeExceptionToLog(e, "");
			return -1;
		}

	}

	/**
	 * Generate work orders for the collected wearer inventories of the given wearer employment
	 *
	 * @param dateRoute
	 * @param routeTrans
	 * @param cust       - current customer
	 * @param we         - wearer employment
	 * @param params
	 * @return list of generated work orders
	 * @throws ServerArchipelException
	 */
	public List<WorkOrder> generateWorkOrderForWI(Date dateRoute, RouteTransaction routeTrans, Customer cust, WearerEmployment we, ParamsRelatedProcessWearerTransMethods params)
			throws ServerArchipelException {

		// Requests one work order for the employment covering all inventories queued for that
		// wearer, which are removed from the shared list. Reason, reference, remark, grade and
		// route transaction ID come from routeTrans. The requested date is the next delivery date
		// after the route date at the employment's delivery point, or the route date itself when
		// that lookup fails.
		OrderPriority orderPriority = null;
		long idReason = routeTrans.getReasonCode().getID();
		// Replaces the customer's internet options with an object whose garments-use-functions
		// flag is false; that flag is read back for the generator call, so the value passed is
		// this false.
		CustomerInternetOptions cio = new CustomerInternetOptions();
		cio.setID(cust.getID());
		cio.setGarmentsUseFunctions(false);
		cust.setCustomerInternetOptions(cio);

		// Default priority asked for with false, whereas the replacement paths pass true.
		orderPriority = pdOrderPriority.getDefaultPriority(OrderPriority.OrderType.WORKORDER, false);
		if (orderPriority == null) {
			orderPriority = new OrderPriority(OrderPriority.OrderType.WORKORDER.getValue());
		}

		WorkOrderGenerator workOrderGenerator = Main.getBean(WorkOrderGenerator.class);

		Date requestedDate = new Date(dateRoute.getTime());
		ProxyCallbackProgressListenerWithLogger proxyPL = params.getProxyPL();

		try {
			long dpID = pdWearer.getDeliveryPointOfEmployment(we.getWearer().getID(), we.getSequenceNumber());
			requestedDate = contractService.getNextDeliveryDateWithRouteStop(ABSDateUtils.getDatePlusDays(dateRoute, 1), we.getWearer().getCustomer().getID(), -1L,
					2, true, dpID);
		} catch (Exception ex) {
			proxyPL.setErrorMessage("\t\tError: " + ex.getMessage());
			ExceptionHandlerServer.writeExceptionToLog(ex, "");
		}

		WorkOrderGenerationResult workOrderGenerationResult = workOrderGenerator.generateWorkOrderFromWEBOnTransProcess(false, we.getID(),
				idReason, requestedDate, routeTrans.getStringValue6(), routeTrans.getStringValue7(), params.getSettingSwingSuitDelivery(),
				cust.getCustomerInternetOptions().isGarmentsUseFunctions(), null, false, false, 4, false, -1, null,
				orderPriority.getID(), false, extractWearerInventoriesForOneWorkOrder(we, params.getWearerInventoriesForWorkOrders()), -1L, (long) routeTrans.getDoubleValue3(),
				routeTrans.getID(), proxyPL);

		return workOrderGenerationResult.getWorkOrderList();
	}

	/**
	 * Runs for types 302 and 307, and for 300 with a master transaction, since && binds before ||.
	 * Add-wearer stamps the number on all stored transactions with the same master; the others
	 * stamp the wearer's queued transactions.
	 */
	private void updateWorkOrderForPreviousAddProductOrIncreaseInventoryForThisWearer(RouteTransaction routeTrans, WorkOrder work, final List<RouteTransaction> noWorkOrderRTByWearerId) throws ServerArchipelException {

		boolean transAddWearer = routeTrans.getRouteTransactionType().getID() == 300L;
		if (transAddWearer && routeTrans.getMasterRouteTransaction() != null || routeTrans.getRouteTransactionType().getID() == 302L
				|| routeTrans.getRouteTransactionType().getID() == 307L) {

			final List<Long> transactionIdList = transAddWearer ? pdRouteTransaction.getRouteTransactionIdsWithSameMaster(routeTrans) : getRouteTransactionIds(noWorkOrderRTByWearerId);

			if (ABSCollectionsUtils.isNotEmpty(transactionIdList)) {

				for (final Long rtId : transactionIdList) {
					pdRouteTransaction.updateColumn("ROUTETRANSACTION", "WORKORDERNUMBER", rtId.longValue(), work.getWorkOrderNumber());
				}
			}
		}
	}

	/**
	 * A null or empty queue gives an empty list.
	 */
	private static List<Long> getRouteTransactionIds(List<RouteTransaction> noWorkOrderRTByWearerId) {
		return ABSCollectionsUtils.isEmpty(noWorkOrderRTByWearerId) ? new ArrayList<>() : noWorkOrderRTByWearerId.stream().map(rt -> rt.getID()).collect(Collectors.toList());
	}

	/**
	 * Removes and returns the collected wearer inventories that belong to the wearer of the given employment, so they are put on one work order.
	 */
	private List<WearerInventory> extractWearerInventoriesForOneWorkOrder(WearerEmployment we, List<WearerInventory> wearerInventoriesForWorkOrders) {

		List<WearerInventory> wearerInventoriesForOneWorkOrder = null;
		// A null or empty input returns null rather than an empty list. The matching entries are
		// removed from the shared list, so each inventory goes on one work order only.
		if (!ABSCollectionsUtils.isEmpty(wearerInventoriesForWorkOrders)) {
			wearerInventoriesForOneWorkOrder = wearerInventoriesForWorkOrders.stream().filter((final WearerInventory wi) -> isForSameWearer(we, wi)).collect(Collectors.toList());
			wearerInventoriesForWorkOrders.removeAll(wearerInventoriesForOneWorkOrder);
		}
		return wearerInventoriesForOneWorkOrder;
	}

	/**
	 * Matches on wearer ID, so inventories of any employment of the same wearer are grouped
	 * together.
	 */
	private static boolean isForSameWearer(WearerEmployment we, WearerInventory wi) {
		return wi.getWearerEmployment() != null && wi.getWearerEmployment().getWearer() != null && wi.getWearerEmployment().getWearer().getID() == we.getWearer().getID();
	}

	/***
	 * Update the processing status for the current route transaction based on the message
	 *
	 * @param routeTrans
	 * @param errorMessage
	 * @throws ServerArchipelException
	 */
	public void updateProcessingStatusOnRouteTrans(RouteTransaction routeTrans, String errorMessage) throws ServerArchipelException {
		// reload original values of transaction from DB
		pdRouteTransaction.load(routeTrans);

		// Status 2 for an empty message, 3 otherwise. Because the transaction was reloaded first,
		// in-memory changes not yet stored, such as a status set by the scan handlers, are
		// replaced by the stored values before these four fields are set.
		routeTrans.setProcessStatus(errorMessage.equals("") ? 2 : 3);
		routeTrans.setProcessedBySystemUserID(getCurrentSystemUser().getID());
		routeTrans.setProcessedTimestamp(LocalDateTime.now());
		routeTrans.setProcessErrorMessage(errorMessage);
		pdRouteTransaction.store(routeTrans);
	}

	/***
	 * update the work order number of the given route transaction
	 *
	 * @param rt
	 * @throws ServerArchipelException
	 */
	public void updateWorkOrderNumberOnRouteTrans(final RouteTransaction rt) throws ServerArchipelException {
		// Needs a stored transaction and a positive work order number; writes only that column,
		// then copies the system user and timestamp back from the store.
		if (rt.getID() > 0 && rt.getWorkOrderNumber() > 0) {
			pdRouteTransaction.updateColumn("ROUTETRANSACTION", "WORKORDERNUMBER", rt.getID(), rt.getWorkOrderNumber());
			rt.updateSystemUserAndTimestampFromPOUpdateInfo(pdRouteTransaction.getPOUpdateInfo(rt.getID()));
		}
	}

	/**
	 * Returns the driving date of the given route
	 *
	 * @param routeControlID
	 * @param currentDate    current date - returned when the routeControlID is not set
	 * @return the driving date
	 */
	public Date getDrivingDate(long routeControlID, Date currentDate, ProxyCallbackProgressListenerWithLogger proxyPL) throws Exception {

		// Route control 0 and read failures both give currentDate with an error message, and
		// runtime exceptions propagate. createDTOWoReplacement passes null for currentDate, so it
		// can get null back.
		if (routeControlID != 0) {
			try {
				String[] colNames = { "ROUTECONTROL_ID" };
				Object[] colValues = { routeControlID };

				return HelperService.getObjectByCode("ROUTECONTROL", "DRIVINGDATE", 1, colNames, colValues, Date.class);
			} catch (RuntimeException re) {
				throw re;
			} catch (Exception ex) {
				if (proxyPL != null) {
					proxyPL.setErrorMessage("\t\tError when determine driving date route    " + routeControlID);
				}
				return currentDate;
			}
		} else {
			if (proxyPL != null) {
				proxyPL.setErrorMessage("\t\tError routeControlID not set, please check!" + routeControlID);
			}
			return currentDate; // current date- with this route could not find
			// what was the driving date
		}
	}

	/**
	 * Check if wearer has this product + size
	 *
	 * @param pID             - product ID
	 * @param sID             - size ID
	 * @param w               - wearer
	 * @param we              - wearer employment
	 * @param proxyPL
	 * @return List of wearer inventories specific for a product + size
	 */
	public List<WearerInventory> getWearerInvForProdSizePerWearer(long pID, long sID, Wearer w, WearerEmployment we, ProxyCallbackProgressListenerWithLogger proxyPL) {

		// Returns all records of the product and size on employment we, whatever their finishing
		// method; none found is reported as an error and gives an empty list, as do errors, so the
		// result is never null.
		String msgError = "";
		try {
			List<WearerInventory> listWI = null; // list of wearer inventory
			// records for a product-size

			msgError = "Product does not exists";
			String prodCode = getCodeValue("PRODUCT", "PRODUCT_ID", pID);

			msgError = "Size definition does not exists";
			String sizeCode = getCodeValue("SIZEDEFINITION", "SIZEDEFINITION_ID", sID);

			// get wearer inventory
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("product", 1, Long.valueOf(pID), 9);
			sc.addCondition("sizeDefinition", 1, Long.valueOf(sID), 9);

			sc.addCondition("weareremployment_id", 1, Long.valueOf(we.getID()), 9);
			msgError = "Error when get the product " + prodCode + " size " + sizeCode + " for this wearer " + w.getWearerNumber();
			listWI = pdWearerInventory.getCollection(sc);
			if (listWI != null && !listWI.isEmpty()) {
				return listWI;
			} else {
				if (proxyPL != null)
					proxyPL.setErrorMessage("\t\tProduct " + prodCode + " size  " + sizeCode + " does not exist for this wearer " + w.getWearerNumber());
				return new ArrayList<>();
			}
		} catch (Exception ex) {
			if (proxyPL != null)
				proxyPL.setErrorMessage("\t\t" + msgError);
			ExceptionHandlerServer.writeExceptionToLog(ex, GENERIC_ERROR);
			return new ArrayList<>();
		}
	}

	/**
	 * Sets a list of ReplacementRenewals used by productSizeChange process
	 *
	 * @param wearerEmployment to know for which wearerEmployment should the product size change be done
	 * @param invTrans  to retrieve data needed for replacementRenewal
	 * @param routeDate current route date
	 * @return a list of ReplacementRenewal that has 'product', 'size' and 'fin method' fields set
	 */
	public List<ReplacementRenewal> productSizeChange(WearerEmployment wearerEmployment, RouteTransaction invTrans, Date routeDate) throws ServerArchipelException {
		// Source product and size come from the wearer inventory when set, else from the old
		// product list entry, else stay 0. Target values come from NumberValue3 to NumberValue6,
		// with the finishing method set when nonzero and the emblem when positive, valid from the
		// route date to the max date. Any failure is logged and gives an empty list.
		ReplacementRenewal replace = null;
		List<ReplacementRenewal> selections = null;

		try {
			long prodID = 0;
			long sizeID = 0;
			long newProdID = 0;
			long newSizeID = 0;
			long fmID = 0;
			long embTmpID = 0;
			WearerInventory wi = null;

			ProductListPerCustomer oldPLPC = null;

			newProdID = invTrans.getNumberValue3();
			newSizeID = invTrans.getNumberValue4();
			fmID = invTrans.getNumberValue5();
			embTmpID = invTrans.getNumberValue6();


			if (invTrans.getWearerInventory() != null) {
				wi = invTrans.getWearerInventory();
				pdWearerInventory.load(wi);
				prodID = wi.getProduct().getID();
				sizeID = wi.getSizeDefinition().getID();
			} else if (invTrans.getOldPlpc() != null) {
				oldPLPC = pdProductListPerCustomer.loadPLPCminInfo(invTrans.getOldPlpc().getID());
				prodID = oldPLPC.getProduct().getID();
				sizeID = oldPLPC.getSizeDefinition().getID();
			}

			replace = new ReplacementRenewal();
			replace.setWearerEmployment(wearerEmployment);
			replace.setProduct(new Product(prodID));
			replace.setSize(new SizeDefinition(sizeID));
			replace.setDestProduct(new Product(newProdID));
			replace.setDestSize(new SizeDefinition(newSizeID));
			if (fmID != 0) {
				replace.setDestFinishingMethod(new FinishingMethod(fmID));
			}
			if (embTmpID > 0) {
				replace.setDestEmblemTemplate(new EmblemTemplate(embTmpID));
			}
			replace.setDestMaxInventory((int) invTrans.getNumberValue1());
			replace.setDestChangesPerWeek((int) invTrans.getNumberValue2());
			replace.setDestStartDate(new Date(routeDate.getTime()));
			replace.setDestEndDate(ABSDateUtils.getABSMaxDate());

			selections = new ArrayList<>();
			selections.add(replace);
			return selections;

		} catch (Exception ex) {
			ExceptionHandlerServer.writeExceptionToLog(ex, "Error on Product size change function!" + ex.getMessage());
			return new ArrayList<>();
		}
	}

	/**
	 * Process the IncreaseInventory/ DecreaseInventory transation
	 * It will convert the given transaction into a new delivery variation record,
	 * based on the properties of the given reason code
	 * After delivery variation is created under the curtains different actions may occur based on the inventory trigger of the reason code
	 *
	 * @param invTrans route transaction for increase/decrease inventory
	 * @param customer - current customer
	 * @param settlementAndSoilCountProcessing
	 * @return error/ success message when processing the increase/ decrease inventory
	 */
	public String processIncreaseOrDecreaseInventory(RouteTransaction invTrans, Customer customer, SettlementAndSoilCountProcessing settlementAndSoilCountProcessing, ProxyCallbackProgressListenerWithLogger proxyPL) {

		String msgError = "Error on processIncreaseOrDecreaseInventory method";
		// Any type other than 308 is treated as 309.
		int transTypeID = invTrans.getRouteTransactionType().getID() == 308L ? 308 : 309;

		try {

			ReasonCode reasonCode = null;
			long reasonCodeID = -1;
			// A load failure is reported and processing goes on with the unloaded reason code for
			// the trigger checks below.
			try {
				reasonCode = new ReasonCode(invTrans.getReasonCode().getID());
				pdReasonCode.load(reasonCode);
			} catch (Exception e) {
				proxyPL.setErrorMessage("\t\tError : " + e.getMessage());
				ExceptionHandlerServer.addToLogOnly("Error loading info for reasonCode ID " + reasonCodeID);
			}

			Product product = new Product(invTrans.getNumberValue3());
			SizeDefinition size = new SizeDefinition(invTrans.getNumberValue4());
			FinishingMethod finMethod = new FinishingMethod(invTrans.getNumberValue5());

			// The variation goes to the first distribution point of the customer's first
			// department.
			long dipID = pdDistributionPoint.getFirstDistributionPointOfDepartment(pdDepartment.getFirstDepartmentOfCustomer(customer.getID()), false);
			DistributionPoint dip = new DistributionPoint(dipID);

			ProductListPerDistributionPoint plpdp = pdProductListPerDistributionPoint.getPLPD(dipID, product.getID(), size.getID(), finMethod.getID());

			msgError = "No actions based on adjustment reasons will be done for this routetransaction because product list per distribution point was not found (dip/ product/ size/ finMeth) : "
					+ dipID + "/ " + product.getID() + "/ " + size.getID() + "/ " + finMethod.getID();

			if (plpdp == null) {
				return msgError;
			}

			int qtyFromTrans = (int) invTrans.getNumberValue1(); // qty from route transaction
			// Type 309 keeps the sign; 308 forces it negative, so 4 becomes -4, -4 stays -4 and 0
			// stays 0.
			int qty = transTypeID == 309 ? qtyFromTrans : qtyFromTrans < 0 ? qtyFromTrans : qtyFromTrans * -1; // negative quantity for a decrease

			Date deliveryDate = invTrans.getDateValue1() != null ? Date.valueOf(invTrans.getDateValue1().toLocalDate()) : null; // delivery date from route transaction

			// Without a delivery date but with an invoice line, the date becomes the next delivery
			// date after the invoice date and is written back as DateValue1; trigger 3 also sets
			// DateValue2 seven days later, which the reversal below uses.
			if (deliveryDate == null && invTrans.getInvoiceLine() != null) {
				try {
					DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
					Date invoiceDate = pdInvoiceHeader.getInvoiceDateFromInvoiceLine(invTrans.getInvoiceLine().getID());
					deliveryDate = deliverySchemeProcedures.getNextDeliveryDate(ABSDateUtils.getDatePlusDays(invoiceDate, 1), customer.getID(), -1L, 0, false, false);
				} catch (ServerArchipelException e) {
					ExceptionHandlerServer.writeExceptionToLog(e, e.getMessage());
				}
				invTrans.setDateValue1(deliveryDate.toLocalDate().atStartOfDay());

				if (reasonCode.getInventoryTrigger() == 3) {
					invTrans.setDateValue2(ABSDateUtils.getDatePlusDays(deliveryDate, 7).toLocalDate().atStartOfDay());
				}
			}

			DeliveryVariations delVar = null;
			//Delivery variation
			delVar = new DeliveryVariations();
			delVar.setDistributionPoint(dip);
			delVar.setProduct(product);
			delVar.setSizeDefinition(size);
			delVar.setFinishingMethod(finMethod);
			delVar.setFixedAmount(false);
			delVar.setReference(null);
			delVar.setProcessed(false);
			delVar.setPackingNote(null);
			delVar.setCauseNote(null);
			delVar.setOrigin(8);
			delVar.setUpdateRentQty(true);
			delVar.setAdjustmentReason(reasonCode);
			delVar.setAmount(qty);
			delVar.setDeliveryDate(deliveryDate);

			// Posts a rental quantity adjustment on the customer's product list per distribution
			// point, dated at the delivery date with the signed quantity.
			if (reasonCode.getInventoryTrigger() == 1) { // 1 = Current rental qty

				RentalQuantityAdjustment rentQty = null;
				rentQty = new RentalQuantityAdjustment();
				rentQty.setProductListPerDistributionPoint(plpdp);
				rentQty.setRemark(null);

				rentQty.setReasonCode(reasonCode);
				rentQty.setAdjustmentDate(deliveryDate);
				rentQty.setQuantity(qty);
				settlementAndSoilCountProcessing.updateRentalQtyAdjustment(rentQty);
			}

			if (reasonCode.getInventoryTrigger() == 2) {// delivery variation
				settlementAndSoilCountProcessing.updateDeliveryVariations(delVar);
			}

			if (reasonCode.getInventoryTrigger() == 3) { // 3 = Increase/Decrease Damaged
				// The invoice line loaded here takes the reason code's ID as its own ID.
				InvoiceLineProduct invoiceLine = new InvoiceLineProduct(reasonCode.getID());
				pdInvoiceLine.loadInfo(invoiceLine);

				long packingNoteIDForSpecialOrder = -1;
				try {
					// Packing note of origin 5 for the transaction's invoice header; a failed
					// lookup leaves -1, so the first variation is then not skipped.
					packingNoteIDForSpecialOrder = pdPackingNote.getPackingNoteIDForinvoiceAndOrigin(invTrans.getInvoiceHeader().getID(), 5);
				} catch (Exception erse) {
					ExceptionHandlerServer.writeExceptionToLog(erse, GENERIC_ERROR);
				}
				// nothing is done for an invoice line of type 1 related to product type 2
				if (!((invoiceLine.getInvoiceLineType().getID() == 1L) && (invoiceLine.getRelatedProduct() == 2))) {

					// the first delivery variation is skipped when a packing note exists for an invoice line of type 1
					if (!((packingNoteIDForSpecialOrder > 0) && (invoiceLine.getInvoiceLineType().getID() == 1L))) {
						settlementAndSoilCountProcessing.updateDeliveryVariations(delVar);
					}

					// reverse the quantity on the second date
					delVar.setDeliveryDate(Date.valueOf(invTrans.getDateValue2().toLocalDate()));
					// The reversal uses qty negated, so it always has the opposite sign of the
					// first variation. For a decrease (308) that gives a positive amount.
					delVar.setAmount(-qty);
					settlementAndSoilCountProcessing.updateDeliveryVariations(delVar);

				}
			}

			if (reasonCode.getInventoryTrigger() == 4) { // prod list per customer
				pdProductListPerCustomer.updateMinQtyInProductListPerCustomer(customer.getID(), product.getID(), size.getID(), finMethod.getID(), qty, deliveryDate);
			}

			// Trigger 6 posts one variation with origin 7, without rental quantity update and
			// without adjustment reason.
			if (reasonCode.getInventoryTrigger() == 6) {
				delVar.setUpdateRentQty(false);
				delVar.setAdjustmentReason(null);
				delVar.setOrigin(7);
				delVar.setDeliveryDate(deliveryDate);
				settlementAndSoilCountProcessing.updateDeliveryVariations(delVar);
			}

			// A trigger value not handled above posts nothing and still counts as success.
			return "";

		} catch (Exception ex) {
			ExceptionHandlerServer.writeExceptionToLog(ex, GENERIC_ERROR);
			proxyPL.setErrorMessage("\t\tError : " + ex.getMessage());
			return msgError;
		}
	}

	/**
	 * Process the one time order transaction
	 * It will convert the given transaction into a new delivery variation record,
	 * based on the properties of the given reason code
	 *
	 * @param invTrans route transaction for one time order
	 * @param customer - current customer
	 * @param settlementAndSoilCountProcessing
	 * @param proxyPL
	 * @return error/ success message when processing the one time order
	 */
	public String processOneTimeOrder(RouteTransaction invTrans, Customer customer, SettlementAndSoilCountProcessing settlementAndSoilCountProcessing, ProxyCallbackProgressListenerWithLogger proxyPL) {

		String msgError = "Error on processIncreaseOrDecreaseInventory method";

		try {

			ReasonCode reasonCode = null;
			long reasonCodeID = -1;
			try {
				reasonCode = new ReasonCode(invTrans.getReasonCode().getID());
				pdReasonCode.load(reasonCode);
			} catch (Exception e) {
				proxyPL.setErrorMessage("\t\tError : " + e.getMessage());
				ExceptionHandlerServer.addToLogOnly("Error loading info for reasonCode ID " + reasonCodeID);
			}

			Product product = new Product(invTrans.getNumberValue3());
			SizeDefinition size = new SizeDefinition(invTrans.getNumberValue4());
			FinishingMethod finMethod = new FinishingMethod(invTrans.getNumberValue5());

			ProductListPerDistributionPoint plpdp = null;
			DistributionPoint dip = null;

			// Trigger 10 takes the customer's existing product list per distribution point for
			// product, size and finishing method and uses its distribution point; other triggers
			// use the first distribution point of the customer's first department.
			if (reasonCode != null && reasonCode.getInventoryTrigger() == 10) {

				plpdp = pdProductListPerDistributionPoint.getExistingPLPDForInventoryTriggerWithoutAdjustment(product.getID(), size.getID(), finMethod.getID(), customer.getID());

				if (plpdp != null) {
					dip = plpdp.getDistributionPoint();
				}
			} else {
				final long dipID = pdDistributionPoint.getFirstDistributionPointOfDepartment(pdDepartment.getFirstDepartmentOfCustomer(customer.getID()), false);
				dip = new DistributionPoint(dipID);
				plpdp = pdProductListPerDistributionPoint.getPLPD(dipID, product.getID(), size.getID(), finMethod.getID());
			}

			msgError = "No actions based on adjustment reasons will be done for this routetransaction because product list per distribution point was not found (dip/ product/ size/ finMeth) : "
					+ (dip != null ? dip.getID() : -1L) + "/ " + product.getID() + "/ " + size.getID() + "/ " + finMethod.getID();

			if (plpdp == null) {
				return msgError;
			}

			// The quantity is used with its sign as given, unlike
			// processIncreaseOrDecreaseInventory.
			int qty = (int) invTrans.getNumberValue1(); // qty from route transaction

			Date deliveryDate = null;
			if (invTrans.getDateValue1() != null) {
				deliveryDate = Date.valueOf(invTrans.getDateValue1().toLocalDate()); // delivery date from route transaction
			}

			// Without a delivery date but with an invoice line, DateValue1 becomes the invoice
			// line's default start date, and trigger 3 sets DateValue2 seven days later. Only
			// trigger 10 also takes it as delivery date, so other triggers post the variation with
			// no delivery date.
			if (deliveryDate == null && invTrans.getInvoiceLine() != null) {

				final Date startDateValue1 = getDefaultStartDateForInvoiceLineAdjust(invTrans);

				if (startDateValue1 != null) {
					invTrans.setDateValue1(startDateValue1.toLocalDate().atStartOfDay());
				}

				if (reasonCode != null && reasonCode.getInventoryTrigger() == 3 && startDateValue1 != null) {
					invTrans.setDateValue2(ABSDateUtils.getDatePlusDays(startDateValue1, 7).toLocalDate().atStartOfDay());
				}

				if (reasonCode != null && reasonCode.getInventoryTrigger() == 10) {
					deliveryDate = Date.valueOf(invTrans.getDateValue1().toLocalDate());
				}
			}

			DeliveryVariations delVar = null;
			//Delivery variation
			delVar = new DeliveryVariations();
			delVar.setDistributionPoint(dip);
			delVar.setProduct(product);
			delVar.setSizeDefinition(size);
			delVar.setFinishingMethod(finMethod);
			delVar.setFixedAmount(false);
			delVar.setReference(null);
			delVar.setProcessed(false);
			delVar.setPackingNote(null);
			delVar.setCauseNote(null);
			delVar.setOrigin(8);
			// One-time orders post without rental quantity update and without adjustment reason.
			delVar.setUpdateRentQty(false);
			delVar.setAmount(qty);
			delVar.setDeliveryDate(deliveryDate);

			settlementAndSoilCountProcessing.updateDeliveryVariations(delVar);
			return "";

		} catch (Exception ex) {
			ExceptionHandlerServer.writeExceptionToLog(ex, GENERIC_ERROR);
			proxyPL.setErrorMessage("\t\tError : " + ex.getMessage());
			return msgError;
		}
	}

	/**
	 * Retrieve the default start date for the invoice line of the route transaction
	 *
	 * @param invTrans route transaction with an invoice line
	 * @return default start date
	 */
	private Date getDefaultStartDateForInvoiceLineAdjust(RouteTransaction invTrans) {

		// A failure is logged and gives null, which the caller treats as no date.
		try {
			return Main.getBean(RouteControlProcessor.class).getDefaultStartDateForInvoiceLineAdjust(invTrans.getInvoiceLine().getID());
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.writeExceptionToLog(e, e.getMessage());
			return null;
		}
	}

	/**
	 * Check if there is any other transaction on add wearer for this wearer.
	 *
	 * @param routeTrans                route transaction on add wearer for this wearer
	 * @param approvedRouteTransactions route transactions to be processed
	 * @return true if there is another transaction on add wearer for this wearer
	 */
	private static boolean existsOtherTransAddWearerForThisWearer(RouteTransaction routeTrans, List<RouteTransaction> approvedRouteTransactions) {

		// Looks in the remaining list for another type 300 transaction of the same wearer with a
		// different device transaction ID; transactions without wearer never match.
		boolean exists = false;
		RouteTransaction rtIt;
		final Iterator<RouteTransaction> it = approvedRouteTransactions.iterator();

		while (it.hasNext()) {
			rtIt = it.next();
			if (rtIt.getRouteTransactionType().getID() == 300L && routeTrans.getWearer() != null && rtIt.getWearer() != null
					&& routeTrans.getWearer().getID() == rtIt.getWearer().getID() && rtIt.getDeviceTransaction_ID() != routeTrans.getDeviceTransaction_ID()) {
				exists = true;
				break;
			}
		}
		return exists;
	}

	/**
	 * Check if there is any other transaction on add product / increase inventory on this wearer.
	 *
	 * @param routeTrans                route transaction on add product for this wearer
	 * @param approvedRouteTransactions wearer inventory transactions to be processed for a specific route control
	 * @return true if there is another transaction on add product/ increase inventory for this wearer
	 */
	public boolean existsTransOfAddProductOrIncreaseInventoryForThisWearer(RouteTransaction routeTrans, List<RouteTransaction> approvedRouteTransactions) {

		// The same search for types 302 and 307; a type 300 caller uses
		// existsOtherTransAddWearerForThisWearer instead.
		boolean exists = false;
		RouteTransaction rtIt;
		final Iterator<RouteTransaction> it = approvedRouteTransactions.iterator();

		while (it.hasNext()) {
			rtIt = it.next();
			if ((rtIt.getRouteTransactionType().getID() == 302L || rtIt.getRouteTransactionType().getID() == 307L)
					&& routeTrans.getWearer() != null && rtIt.getWearer() != null && routeTrans.getWearer().getID() == rtIt.getWearer().getID()
					&& rtIt.getDeviceTransaction_ID() != routeTrans.getDeviceTransaction_ID()) {
				exists = true;
				break;
			}
		}
		return exists;
	}

	public String processScanGarmentReplaceTrans(RouteTransaction routeTransaction, int settingActivateReplacementFlag, UniqueItem uiCreatedBasedOnSmartBarcode, Date currentDate,
												 ProxyCallbackProgressListenerWithLogger proxyPL, final boolean isCalledFromSettlement) throws ServerArchipelException {

		// Status 3 is set in memory first, and the paths that create work orders set 2. Non-empty
		// results are prefixed with the replacing text and also set as the process error message
		// on the object.
		String errorReplacingStr = "Error replacing ";
		String rtCodeID = routeTransaction.getStringValue1();

		routeTransaction.setProcessStatus(3);

		Date drivingDate;
		String msgError;
		try{
			// Without a driving date the transaction fails before any garment lookup.
			drivingDate = getDrivingDate(routeTransaction.getRouteControl().getID(), currentDate, proxyPL);
			msgError = "";
		}catch(Exception e){
			return errorReplacingStr + rtCodeID + " driving date cannot be found.";
		}

		try {
			// firstly if we are finding uiCreatedBasedOnSmartBarcode
			if (uiCreatedBasedOnSmartBarcode != null) {

				msgError = processScannedGarment(routeTransaction, uiCreatedBasedOnSmartBarcode, settingActivateReplacementFlag, proxyPL, isCalledFromSettlement);

				// then we check if it is a smartbarcode (only if the smart barcodes module is enabled)
			} else if (hasModule(ABSModules.SMARTBARCODES) && isSmartBarcode(rtCodeID)) {

				// we search in the database for a unique item without replacement who is linked to the same wearer inventory as the transaction shows
				long uiID = pdUniqueItem.getUniqueItemWithoutReplacementWol(rtCodeID, routeTransaction.getWearerInventory().getID());

				// The smart barcode lookup is limited to the transaction's wearer inventory and to
				// items without replacement; an ID of 0 or less means none was found.
				if (uiID > 0) {
					msgError = processScannedGarmentReplaceRouteTrans(routeTransaction, new UniqueItemNonPool(uiID), settingActivateReplacementFlag, proxyPL, isCalledFromSettlement);
				} else {
					// if no garment is found, we fall back to ragged items
					msgError = replacementWhenUiWasRagged(routeTransaction, settingActivateReplacementFlag, drivingDate, proxyPL);
				}
			} else {

				final UniqueItem ui = getOverruledUniqueItemByIDCode(routeTransaction, rtCodeID);

				if (ui != null) {
					msgError = processScannedGarmentReplaceRouteTrans(routeTransaction, ui, settingActivateReplacementFlag, proxyPL, isCalledFromSettlement);
				} else {
					msgError = replacementWhenUiWasRagged(routeTransaction, settingActivateReplacementFlag, drivingDate, proxyPL);
				}
			}

		} catch (Exception ex) {
			ExceptionHandlerServer.writeExceptionToLog(ex, GENERIC_ERROR);
			// An error in any garment path is logged and the ragged item path is tried instead,
			// whose result then replaces it.
			msgError = replacementWhenUiWasRagged(routeTransaction, settingActivateReplacementFlag, drivingDate, proxyPL);
		}

		String msgProcessed = "";

		if (!"".equals(msgError)) {
			msgProcessed = errorReplacingStr + msgError;
			routeTransaction.setProcessErrorMessage(msgProcessed);
		}
		return msgProcessed;
	}


	public UniqueItem getOverruledUniqueItemByIDCode(final RouteTransaction routeTransaction, final String rtCodeID) throws ServerArchipelException {

		// Types 805 and 807 look the ID code up in the processing business unit only; others use
		// the lookup that also takes the over-all-unique-garment-ID setting. The processing
		// business unit comes from the transaction's wearer inventory and stop, so both must be
		// set.
		final boolean isOverruledGradeRouteTransaction = routeTransaction.getRouteTransactionType().getID() == 805L
				|| routeTransaction.getRouteTransactionType().getID() == 807L;

		// processing business unit of the wearer inventory and stop of the transaction
		long businessUnitID = pdBusinessUnit.getProcessingBusinessUnitByWearerInventoryAndStop(routeTransaction.getWearerInventory().getID(), routeTransaction.getStop().getID());

		final UniqueItem ui;
		if (isOverruledGradeRouteTransaction) {
			ui = pdUniqueItem.getUniqueItemByIDCode(businessUnitID, rtCodeID);
		} else {
			ui = pdUniqueItem.getUniqueItemByIDCodeCheckForORBU(businessUnitID, rtCodeID, false, databaseSettingsCache.isDatabaseSettingsOverAllUniqueGarmentID(), false, false, -1L, -1L, -1);
		}

		return ui;
	}

	/**
	 * True only with the SMARTBARCODES module and a code of exactly ten digits: "0123456789"
	 * matches, while "012345678" and "A123456789" do not.
	 */
	public boolean isSmartBarcode(String idCode) {
		return hasModule(ABSModules.SMARTBARCODES) && idCode.matches("\\d{" + SMART_BARCODES_LENGTH + "}");
	}

	/**
	 * Load values of UniqueItem and it's fixed info in order to replace garment.<br>
	 * Set at each scan the reason(form routetransaction) instead of the one saved.
	 *
	 * @param routeTransaction route transaction for scan garment replace
	 * @param ui               the scanned unique item
	 * @param proxyPL
	 * @return
	 * @throws Exception
	 */
	public String processScannedGarmentReplaceRouteTrans(RouteTransaction routeTransaction, UniqueItem ui, int settingActivateReplacementFlag,
														 ProxyCallbackProgressListenerWithLogger proxyPL, final boolean isCalledFromSettlement) throws Exception {
		// The transaction's reason code replaces the one saved on the item's fixed info and is
		// stored before the replacement, so it remains even when replacing fails.
		pdUniqueItem.load(ui);
		ui.getUniqueItemFixedInfo().setReasonCode(routeTransaction.getReasonCode());
		pdUniqueItemFixedInfo.store(ui.getUniqueItemFixedInfo());
		return processScannedGarment(routeTransaction, ui, settingActivateReplacementFlag, proxyPL, isCalledFromSettlement);
	}

	/**
	 * For a unique item that is not pool and has no replacement work order line yet, generates a replacement work order.
	 *
	 * @param routeTransaction route transaction for scan garment replace
	 * @param ui               Scanned unique item
	 * @param proxyPL
	 * @return error when processing the scan garment replace
	 */
	public String processScannedGarment(RouteTransaction routeTransaction, UniqueItem ui, int settingActivateReplacementFlag,
										ProxyCallbackProgressListenerWithLogger proxyPL, final boolean isCalledFromSettlement) {
		// Only non-pool items are replaced. An item with automatic flag 44 under
		// WEARERINVENTORYCONTROL is refused with status 4. An item without replacement work order
		// line gets one replacement selection. For an item that has one, the result is "" when the
		// stored transaction is at status 2, else an already-in-progress text; when the item is
		// charged for loss and has a replacement, that check is skipped and "" is returned.
		String msgError = "";
		try {
			if (ui instanceof UniqueItemNonPool) {
				final UniqueItemNonPool uip = new UniqueItemNonPool(ui.getID());
				pdUniqueItemNonPool.load(uip);

				if (hasModule(ABSModules.WEARERINVENTORYCONTROL) && pdUniqueItemFlag.existsAutomaticFlagForUnique(44, ui.getID())) {
					routeTransaction.setProcessStatus(4);
					msgError = "Replacement is not allowed as a garment is flagged to be ragged by the Wearer Inventory Control process";

				} else if (uip.getReplacementWorkOrderLine() == null) {
					pdWearerEmployment.loadRelatedInfo(uip.getWearerEmployment());
					final ArrayList<ReplacementRenewal> selections = new ArrayList<>();
					selections.add(createReplacementRenewal(ui, uip));
					final ReplacementRenewalProcedure replren = Main.getBean(ReplacementRenewalProcedure.class);

					// Types 806 and 807 set the damage scan search flag passed to the replacement.
					final boolean searchForDamageScanFlag = routeTransaction.getRouteTransactionType().getID() == 806L
							|| routeTransaction.getRouteTransactionType().getID() == 807L;

					final DTOWoReplacement dto = createDTOWoReplacement(routeTransaction, uip.getWearerEmployment(), selections, settingActivateReplacementFlag);

					List<WorkOrder> woList = replren.replaceSelectionsOnTrans(null, uip.getWearerEmployment().getWearer().getID(), null, 4, -1L, searchForDamageScanFlag, dto, null);

					// From settlement, work order numbers are stored through processWOList and no
					// work order is an error; otherwise the first number is written to the column,
					// status 2 is set, and an empty list is not an error.
					if (isCalledFromSettlement) {
						msgError = processWOList(routeTransaction, uip.getCustomer(), proxyPL, msgError, woList);
					} else {
						if (!ABSCollectionsUtils.isEmpty(woList)) {
							routeTransaction.setWorkOrderNumber(woList.get(0).getWorkOrderNumber());
						}

						updateWorkOrderNumberOnRouteTrans(routeTransaction);
						routeTransaction.setProcessStatus(2);
					}

				} else if (!pdUniqueItemNonPool.isChargedForLossAndHasReplacement(ui.getID())) {
					pdRouteTransaction.load(routeTransaction);
					msgError = routeTransaction.getProcessStatus() == 2 ? ""
							: routeTransaction.getStringValue1() + ". Replacement already in progress.";
				}

			} else {
				msgError = routeTransaction.getStringValue1() + ". Replace not allowed for pool items.";
			}
		} catch (Exception e) {
			// Without proxyPL the message is logged without the exception text.
			msgError = "Error on replacing ";
			if (proxyPL != null) {
				msgError += e.getMessage();
				proxyPL.setErrorMessage("\t\t" + msgError);
			}
			ExceptionHandlerServer.writeExceptionToLog(e, msgError);
		}
		return msgError;
	}

	/**
	 * If a garment is scanned but has been discarded previously, put an order for that garment
	 *
	 * @param routeTransaction
	 * @param settingActivateReplacementFlag
	 * @param drivingDate
	 * @param proxyPL
	 * @return error when processing the replacement order
	 */
	public String replacementWhenUiWasRagged(RouteTransaction routeTransaction, int settingActivateReplacementFlag,
											 Date drivingDate, ProxyCallbackProgressListenerWithLogger proxyPL) throws ServerArchipelException {
		String msgError = "";
		final Wearer wearer = routeTransaction.getWearer();
		pdWearer.loadInfo(wearer);

		// With the over-all-unique-garment-ID setting and INTERNALCALC but without BATCHJOB, the
		// ragged item is looked up in the current business unit; otherwise among the items of the
		// wearer's customer.
		boolean checkForInternalProcessingBU = databaseSettingsCache.isDatabaseSettingsOverAllUniqueGarmentID() && !hasModule(ABSModules.BATCHJOB) && hasModule(ABSModules.INTERNALCALC);
		final RaggedItem raggedItem;
		if (checkForInternalProcessingBU) {
			// use current business unit to find ragged item if database settings for over all unique garment id and internal calculations without batch job are used
			raggedItem = Main.getBean(PDRaggedItem.class).getRaggedItem(routeTransaction.getStringValue1(), getCurrentBusinessUnit().getID());
		} else {
			raggedItem = Main.getBean(PDRaggedItem.class).getRaggedItemForCustomer(routeTransaction.getStringValue1(), wearer.getCustomer().getID());
		}

		if (raggedItem != null) {

			final ReplacementRenewalProcedure replren = Main.getBean(ReplacementRenewalProcedure.class);

			// A different wearer on the ragged item only adds a message; the replacement still
			// goes to the transaction's wearer, and the message is returned even when work orders
			// are created, since processWOList passes it through.
			if (wearer.getID() != raggedItem.getWearerEmployment().getWearer().getID()) {
				msgError = "\t\tError replacing " + routeTransaction.getStringValue1() + " transaction wearer is not the same as rag wearer" + "\n";
				if (proxyPL != null) {
					proxyPL.setMessage("\t\t" + msgError);
				}
			}

			raggedItem.getWearerEmployment().setWearer(wearer);

			final long dpID = pdWearer.getDeliveryPointOfEmployment(wearer.getID(), raggedItem.getWearerEmployment().getSequenceNumber());
			// The requested date is the next delivery date from the driving date itself, not from
			// the day after.
			Date requestedDate = contractService.getNextDeliveryDateWithRouteStop(drivingDate, wearer.getCustomer().getID(), -1L, 2, true, dpID);
			final ArrayList<ReplacementRenewal> selections = new ArrayList<>();
			selections.add(createReplacementRenewal(raggedItem));
			List<WorkOrder> woList = createDTOandReplacement(routeTransaction, settingActivateReplacementFlag, drivingDate, raggedItem, selections, replren, requestedDate);

			msgError = processWOList(routeTransaction, wearer.getCustomer(), proxyPL, msgError, woList);
			return msgError;
		}

		// With no ragged item, the code in StringValue1 is reported as not found.
		msgError = "No ragged items found for unique item id : " + routeTransaction.getStringValue1();

		return msgError;

	}

	/**
	 * Reference from StringValue2, start at the driving date, expected at the max date, remark
	 * from StringValue4, and the grade from DoubleValue3 goes to the procedure. Status 2 is set
	 * whether or not work orders came back.
	 */
	private List<WorkOrder> createDTOandReplacement(final RouteTransaction routeTransaction, int settingActivateReplacementFlag, final Date drivingDate, final RaggedItem raggedItem,
													final ArrayList<ReplacementRenewal> selections, final ReplacementRenewalProcedure replren, final Date requestedDate) throws ServerArchipelException {
		final OrderPriority orderPriority = getOrderPriority();
		final ReasonCode reasonCode = retrieveReasonCode(routeTransaction, null);

		final boolean searchForDamageScanFlag = routeTransaction.getRouteTransactionType().getID() == 806L
				|| routeTransaction.getRouteTransactionType().getID() == 807L;

		DTOWoReplacement dto = new DTOWoReplacement(routeTransaction.getStringValue2(), new Date(drivingDate.getTime()), requestedDate, reasonCode);

		final WearerEmployment wearerEmployment = raggedItem.getWearerEmployment();

		dto.setCustomerID(wearerEmployment.getWearer().getCustomer().getID());
		dto.setSelections(selections);
		dto.setDeliverFrom(2);
		dto.setActivateFlag(settingActivateReplacementFlag);

		// the expected date is the max date
		dto.setExpectedDate(ABSDateUtils.getABSMaxDate());
		dto.setRemark(routeTransaction.getStringValue4());
		dto.setPriorityID(orderPriority.getID());
		dto.setRouteTransactionID(routeTransaction.getID());

		List<WorkOrder> woList = replren.replaceSelectionsOnTrans(null, wearerEmployment.getWearer().getID(), null, 4, (long) routeTransaction.getDoubleValue3(),
				searchForDamageScanFlag, dto, raggedItem);

		routeTransaction.setProcessStatus(2);

		return woList;
	}

	/**
	 * Same lookup and fallback as retrieveOrderPriority.
	 */
	private OrderPriority getOrderPriority() throws ServerArchipelException {
		OrderPriority orderPriority = pdOrderPriority.getDefaultPriority(OrderPriority.OrderType.WORKORDER, true);
		if (orderPriority == null) {
			orderPriority = new OrderPriority(OrderPriority.OrderType.WORKORDER.getValue());
		}
		return orderPriority;
	}

	/**
	 * The day after the driving date, moved to the next delivery date at the employment's delivery
	 * point when that lookup succeeds; on failure the day after is kept, so driving on the 10th
	 * gives the 11th.
	 */
	private Date calculateRequestedDate(final Date drivingDate, final WearerEmployment wearerEmployment, final ProxyCallbackProgressListenerWithLogger proxyPL) {
		Date requestedDate = ABSDateUtils.getDatePlusDays(drivingDate, 1);
		try {
			long dpID = pdWearer.getDeliveryPointOfEmployment(wearerEmployment.getWearer().getID(), wearerEmployment.getSequenceNumber());
			requestedDate = contractService.getNextDeliveryDateWithRouteStop(requestedDate, wearerEmployment.getWearer().getCustomer().getID(), -1L, 2, true, dpID);
		} catch (Exception ex) {
			ExceptionHandlerServer.writeExceptionToLog(ex, "");
			if (proxyPL != null) {
				proxyPL.setDebugMessage("\t\tError getting requestedDate " + ex.getMessage());
			}
		}

		return requestedDate;
	}

	/**
	 * Single-item selection with the same product, size and finishing method as the scanned item,
	 * on its employment, naming the item's ID.
	 */
	private ReplacementRenewal createReplacementRenewal(UniqueItem ui, UniqueItemNonPool uip) {
		final ReplacementRenewal rr = new ReplacementRenewal();
		rr.setWearerEmployment(uip.getWearerEmployment());
		rr.setEmploymentNr(uip.getWearerEmployment().getSequenceNumber());
		rr.setProduct(ui.getProduct());
		rr.setSize(ui.getSizeDefinition());
		rr.setFinishingMethod(ui.getFinishingMethod());
		rr.addUniqueID(uip.getID());
		return rr;
	}

	/**
	 * No finishing method is set; the selection replaces quantity only, with a destination maximum
	 * of 1.
	 */
	private ReplacementRenewal createReplacementRenewal(RaggedItem rag) {
		final ReplacementRenewal rr = new ReplacementRenewal();
		rr.setWearerEmployment(rag.getWearerEmployment());
		rr.setEmploymentNr(rag.getWearerEmployment().getSequenceNumber());
		rr.setProduct(new Product(rag.getProductLink().getID()));
		rr.setSize(new SizeDefinition(rag.getSizeDefinitionLink().getID()));
		rr.setReplaceOnlyQty(true);
		rr.setDestMaxInventory(1);

		return rr;
	}

	/**
	 * Create merchandise buyout charge records if the customer has extra information for it
	 * @param we
	 * @throws ServerArchipelException
	 */
	private void createMBYORecords(WearerEmployment we) throws ServerArchipelException {
		// Loads the wearer's info when its customer is missing, then creates buyout records for
		// the employment only when the customer's extra info exists and has the buyout charge set.
		final MBYOProcessing mbyoProcessing = Main.getBean(MBYOProcessing.class);
		Wearer w = we.getWearer();

		if (w.getCustomer() == null) {
			pdWearer.loadInfo(w);
		}

		CustomerExtraInfo cei = new CustomerExtraInfo(w.getCustomer().getID());

		try {
			pdCustomerExtraInfo.loadInfo(cei);
		} catch (NoDataFoundException sqle) {
			cei = null;
		}

		if (cei != null && cei.isMerchandiseBuyoutCharge()) {
			mbyoProcessing.createMBYORecordsPerWempl(we, w.getCustomer().getID());
		}
	}

	/**
	 * Process a loss replacement transaction by generating a replacement work order for the quantity set in the route transaction.
	 *
	 * @param routeTransaction
	 * @param settingActivateReplacementFlag
	 * @return error message, or "" when processed
	 * @throws ServerArchipelException
	 */
	public String processLossReplacementTrans(RouteTransaction routeTransaction, int settingActivateReplacementFlag) throws ServerArchipelException {

		// Status 3 in memory until the order is placed, then 2. The wearer inventory, its
		// employment and the wearer are loaded in that order because the selection and DTO read
		// department, function and start date from them. The ordered quantity is NumberValue1
		// truncated to int.
		routeTransaction.setProcessStatus(3);

		try {
			// Take wearer inventory for this transaction.
			WearerInventory wi = routeTransaction.getWearerInventory();
			pdWearerInventory.load(wi);
			pdWearerEmployment.load(wi.getWearerEmployment());
			pdWearer.loadInfo(wi.getWearerEmployment().getWearer());

			final ArrayList<ReplacementRenewal> selections = new ArrayList<>();
			selections.add(createReplacementRenewalFromWearerInventory(wi, routeTransaction.getNumberValue1()));
			final DTOWoReplacement dto = createDTOWoReplacement(routeTransaction, wi.getWearerEmployment(), selections, settingActivateReplacementFlag);
			final ReplacementRenewalProcedure replren = Main.getBean(ReplacementRenewalProcedure.class);
			final List<WorkOrder> workOrders = replren.replaceSelectionsOnTrans(null, wi.getWearerEmployment().getWearer().getID(), null, 4,
					(long) routeTransaction.getDoubleValue3(), false, dto, null);
			if (!ABSCollectionsUtils.isEmpty(workOrders)) {
				routeTransaction.setWorkOrderNumber(workOrders.get(0).getWorkOrderNumber());
			}
			updateWorkOrderNumberOnRouteTrans(routeTransaction);
			routeTransaction.setProcessStatus(2);

			return "";
		} catch (Exception ex) {
			ExceptionHandlerServer.writeExceptionToLog(ex, GENERIC_ERROR);
			return "Error processing Loss Replace " + routeTransaction.getStringValue1() + ".  reasoncode with ID " + routeTransaction.getReasonCode().getID();
		}
	}

	/**
	 * The driving date is read with a null fallback, so an unreadable route control gives a DTO
	 * without start date. AUSCUSTOM forces activation flag 1. The remark is StringValue4, or
	 * StringValue2 when that is null. Declared to throw Exception because getDrivingDate does.
	 */
	private DTOWoReplacement createDTOWoReplacement(RouteTransaction routeTransaction, WearerEmployment we, ArrayList<ReplacementRenewal> selections,
			int settingActivateReplacementFlag) throws Exception {

		final boolean hasAUSCustom = hasModule(ABSModules.AUSCUSTOM);
		final Date drivingDate = getDrivingDate(routeTransaction.getRouteControl().getID(), null, null);
		final Date requestedDate = calculateRequestedDate(drivingDate, we, null);
		final OrderPriority orderPriority = getOrderPriority();
		final ReasonCode reasonCode = retrieveReasonCode(routeTransaction, null);

		final DTOWoReplacement dto = new DTOWoReplacement(null, drivingDate != null ? new Date(drivingDate.getTime()) : null, requestedDate, reasonCode);
		dto.setCustomerID(we.getWearer().getCustomer().getID());
		dto.setSelections(selections);
		dto.setDeliverFrom(2);
		dto.setActivateFlag(hasAUSCustom ? 1 : settingActivateReplacementFlag);
		dto.setExpectedDate(ABSDateUtils.getABSMaxDate());
		dto.setRemark(routeTransaction.getStringValue4() == null ? routeTransaction.getStringValue2() : routeTransaction.getStringValue4());
		dto.setPriorityID(orderPriority.getID());
		dto.setSpecialGradeID((long) routeTransaction.getDoubleValue3());
		dto.setRouteTransactionID(routeTransaction.getID());
		return dto;
	}

	/**
	 * Set properties for a record in replacement renewal<br>
	 *
	 * @param wi
	 * @param orderedQTY
	 * @return
	 */
	private ReplacementRenewal createReplacementRenewalFromWearerInventory(WearerInventory wi, long orderedQTY) {
		// Order-only selection with replace option 0 for the given quantity; department and
		// function come from the employment's distribution point and function, and the start date
		// from the wearer's active date.
		final ReplacementRenewal rr = new ReplacementRenewal();
		rr.setProduct(wi.getProduct());
		rr.setWearerEmployment(wi.getWearerEmployment());
		rr.setEmploymentNr(wi.getWearerEmployment().getSequenceNumber());
		rr.setDepartment(wi.getWearerEmployment().getDistributionPoint().getDepartment());
		rr.setFunction(wi.getWearerEmployment().getWearerFunction());
		rr.setStartDate(wi.getWearerEmployment().getWearer().getDateActive());
		rr.setSize(wi.getSizeDefinition());
		rr.setFinishingMethod(wi.getFinishingMethod());
		rr.setNrChanges(wi.getChangesPerWeek());
		rr.setMaxInventory(wi.getMaxInventory());
		rr.setReplaceOption(0);
		rr.setOrderOnlyNoReplace(true);
		rr.setOrderedQty((int) orderedQTY);

		return rr;
	}

	/**
	 * The trailing ", " is replaced by a period, so numbers 12 and 15 give "Canceled WorkOrder
	 * Number(s) = 12, 15.". Nothing is logged for a null or empty list.
	 */
	private void logCanceledWorkOrderNumberList(ProxyCallbackProgressListenerWithLogger proxyPL, List<Long> canceledWorkOrderNumberList) {
		if (ABSCollectionsUtils.isNotEmpty(canceledWorkOrderNumberList)) {
			StringBuilder msgCanceledWorkOrderNumberList = new StringBuilder("Canceled WorkOrder Number(s) = ");

			canceledWorkOrderNumberList.stream().forEach(woNumber -> msgCanceledWorkOrderNumberList.append(woNumber + ", "));

			int msgLength = msgCanceledWorkOrderNumberList.length();
			proxyPL.setWarningMessage("\t\t" + msgCanceledWorkOrderNumberList.replace(msgLength - 2, msgLength, "."));
		}
	}


	/**
	 * Mutable state shared by the handlers of one processRouteAssistantTransaction call; setters
	 * return this for chaining. The lists and the map are held by reference, so changes made by
	 * any handler are seen by all others and by the loop.
	 */
	public static class ParamsRelatedProcessWearerTransMethods {

		/**
		 * Passed on to the work order generator.
		 */
		boolean settingSwingSuitDelivery;
		/**
		 * Value of WEARERINVENTORYSELECTION; 1 turns on holding back work orders.
		 */
		int wearerInventorySelection;
		ProxyCallbackProgressListenerWithLogger proxyPL;
		/**
		 * Inventories saved but not yet on a work order; emptied per wearer when that wearer's
		 * work order is generated.
		 */
		List<WearerInventory> wearerInventoriesForWorkOrders;
		/**
		 * Held-back transactions per wearer ID, waiting for their work order number.
		 */
		Map<Long, List<RouteTransaction>> noWorkOrderRTByWearerId;
		/**
		 * The live list the loop drains; read by the look-ahead checks and by
		 * processAddWearerTrans to pass a new wearer to transactions with the same master.
		 */
		List<RouteTransaction> routeTransactionList;

		public boolean getSettingSwingSuitDelivery() {
			return settingSwingSuitDelivery;
		}

		public ParamsRelatedProcessWearerTransMethods setSettingSwingSuitDelivery(boolean settingSwingSuitDelivery) {
			this.settingSwingSuitDelivery = settingSwingSuitDelivery;
			return this;
		}

		public int getWearerInventorySelection() {
			return wearerInventorySelection;
		}

		public ParamsRelatedProcessWearerTransMethods setWearerInventorySelection(int wearerInventorySelection) {
			this.wearerInventorySelection = wearerInventorySelection;
			return this;
		}

		public ProxyCallbackProgressListenerWithLogger getProxyPL() {
			return proxyPL;
		}

		public ParamsRelatedProcessWearerTransMethods setProxyPL(ProxyCallbackProgressListenerWithLogger proxyPL) {
			this.proxyPL = proxyPL;
			return this;
		}

		public List<WearerInventory> getWearerInventoriesForWorkOrders() {
			return wearerInventoriesForWorkOrders;
		}

		public ParamsRelatedProcessWearerTransMethods setWearerInventoriesForWorkOrders(List<WearerInventory> wearerInventoriesForWorkOrders) {
			this.wearerInventoriesForWorkOrders = wearerInventoriesForWorkOrders;
			return this;
		}

		public Map<Long, List<RouteTransaction>> getNoWorkOrderRTByWearerId() {
			return noWorkOrderRTByWearerId;
		}

		public ParamsRelatedProcessWearerTransMethods setNoWorkOrderRTByWearerId(Map<Long, List<RouteTransaction>> noWorkOrderRTByWearerId) {
			this.noWorkOrderRTByWearerId = noWorkOrderRTByWearerId;
			return this;
		}

		public List<RouteTransaction> getRouteTransactionList() {
			return routeTransactionList;
		}

		public ParamsRelatedProcessWearerTransMethods setRouteTransactionList(List<RouteTransaction> routeTransactionList) {
			this.routeTransactionList = routeTransactionList;
			return this;
		}
	}
}
