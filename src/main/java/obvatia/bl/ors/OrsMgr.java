/*
 * Serves the ORS operations, mostly by passing parameters to a PD data-access object or to
 * OrsService and returning the result; methods marked doCommit run as committing transactions. The
 * multi-step flows live in a few methods. The two assemble methods lock a packing note line,
 * create the unique pack on first use and add a content row. When every content row is packed,
 * they load the pack on a cart and raise the line's assembled quantity. scanPacks binds a pack to
 * a sterilization run, and the reject, resterilize and complete methods move a run's packs, carts
 * and status. Stay and status IDs come from appServerCache with the session locale, and module
 * switches from systemSettingsAndModulesMgr.
 */
package obvatia.bl.ors;

import obvatia.bl.applicationaccess.ApplicationAccessService;
import obvatia.bl.ABSModules;
import obvatia.bl.GenericManager;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.LabelPrinter;
import obvatia.bl.applicationaccess.PrintQueue;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.SoilCountLine;
import obvatia.bl.billing.SoilLine;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.message.MessageService;
import obvatia.bl.message.MessageWebPortalService;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.FlexibleStorageCleanroomBatch;
import obvatia.bl.plant.FlexibleStorageLocation;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.PackContents;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.product.TreatmentType;
import obvatia.bl.scan.Scan;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.bl.scan.UniqueItemScanInfo;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.PDLabelPrinter;
import obvatia.dal.applicationaccess.PDSysUserProfile;
import obvatia.dal.applicationaccess.PDUniqueIdConfiguration;
import obvatia.dal.applicationaccess.PDWorkstation;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.garment.PDReasonCode;
import obvatia.dal.ors.CleanroomBatchPDHelper;
import obvatia.dal.ors.PDCart;
import obvatia.dal.ors.PDCartType;
import obvatia.dal.ors.PDCleanroomBatch;
import obvatia.dal.ors.PDCleanroomBatchContent;
import obvatia.dal.ors.PDCleanroomBatchCountContent;
import obvatia.dal.ors.PDCleanroomBatchCustomer;
import obvatia.dal.ors.PDCleanroomBatchPKBox;
import obvatia.dal.ors.PDOrLabelsPerWorkstation;
import obvatia.dal.ors.PDProductORPack;
import obvatia.dal.ors.PDSterilizationRun;
import obvatia.dal.ors.PDSterilizer;
import obvatia.dal.ors.PDUniqueItemsPerSterilizationRun;
import obvatia.dal.ors.PDUniqueORPack;
import obvatia.dal.ors.PDUniqueORPackCart;
import obvatia.dal.ors.PDUniqueORPackContents;
import obvatia.dal.ors.PDUniqueORPackSterile;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.plant.PDFlexibleStorageLocation;
import obvatia.dal.product.PDMachineCompartment;
import obvatia.dal.product.PDMachineCompartmentLimit;
import obvatia.dal.product.PDPackContents;
import obvatia.dal.product.PDProduct;
import obvatia.dal.product.PDTreatmentType;
import obvatia.dal.scan.PDScan;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dto.DTOActive;
import obvatia.dto.DTODouble;
import obvatia.dto.DTONumber;
import obvatia.dto.ors.DTOAssemblePackContents;
import obvatia.dto.ors.DTOAssemblePacks;
import obvatia.dto.ors.DTOCarts;
import obvatia.dto.ors.DTOCleanroomBatch;
import obvatia.dto.ors.DTOCleanroomBatchContent;
import obvatia.dto.ors.DTOCleanroomBatchDetails;
import obvatia.dto.ors.DTOCleanroomBatchPerCustomer;
import obvatia.dto.ors.DTODepositORPackContents;
import obvatia.dto.ors.DTODepositORPacks;
import obvatia.dto.ors.DTOORHistory;
import obvatia.dto.ors.DTOORPackStatusControlCustomer;
import obvatia.dto.ors.DTOORPackStatusControlCustomerDetails;
import obvatia.dto.ors.DTOORPackStatusControlLabels;
import obvatia.dto.ors.DTOORPackStatusControlPackContents;
import obvatia.dto.ors.DTOORPackStatusControlPacks;
import obvatia.dto.ors.DTOORPackStatusControlShowOrders;
import obvatia.dto.ors.DTOProductLotNumber;
import obvatia.dto.ors.DTOProductLotNumberDetails;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.PackingNoteLineAssembledException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * ORS module
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class OrsMgr extends GenericManager implements IOrsMgr
{
	/**
	 * Sterilizer lookup by code; read only by addSterilizationRunForChargeFile, where a missing
	 * sterilizer stops the import before anything is saved.
	 */
	private PDSterilizer pdSterilizer;
	/**
	 * Cart types for the combo box and for the carts table.
	 */
	private PDCartType pdCartType;
	/**
	 * Cart data access shared by cart lookups, pack-scan updates, connecting carts to and freeing
	 * them from sterilization runs, and linking carts to cleanroom batches.
	 */
	private PDCart pdCart;
	private PDBusinessUnit pdBusinessUnit;
	private PDUniqueIdConfiguration pdUniqueIdConfiguration;
	/**
	 * OR pack products: pack loading, label and customer status queries, assemble-packs data,
	 * available label counts and the assembly label layout that scanPacks prints with.
	 */
	private PDProductORPack pdProductORPack;
	private PDUniqueItem pdUniqueItem;
	private PDWorkstation pdWorkstation;
	/**
	 * Unique OR pack records: recall and status-control lists, cancel, unload, treatment type,
	 * assemble timestamps, deposit locations and stock expiration dates.
	 */
	private PDUniqueORPack pdUniqueORPack;
	/**
	 * Pack content rows: creation, attaching a scanned item, lot number checks and the per-content
	 * completeness list that both assemble methods read.
	 */
	private PDUniqueORPackContents pdUniqueORPackContents;
	private PDPackContents pdPackContents;
	private PDSterilizationRun pdSterilizationRun;
	private PDOrLabelsPerWorkstation pdOrLabelsPerWorkstation;
	/**
	 * Links a pack to a sterilization run; scanPacks creates or reloads the row, and the reject,
	 * resterilize and complete methods read or update rows by run ID.
	 */
	private PDUniqueORPackSterile pdUniqueORPackSterile;
	private PDScan pdScan;
	private PDUniqueORPackCart pdUniqueORPackCart;
	private PDLabelPrinter pdLabelPrinter;
	private PDReasonCode pdReasonCode;
	private PDTreatmentType pdTreatmentType;
	private PDSysUserProfile pdSysUserProfile;
	private PDProductListPerCustomer pdProductListPerCustomer;
	/**
	 * Packing note lines, locked and reloaded by the assemble methods before the assembled
	 * quantity is checked and raised.
	 */
	private PDPackingNoteLine pdPackingNoteLine;
	private PDPackingNote pdPackingNote;
	private PDProduct pdProduct;
	/**
	 * ID codes scanned against a sterilization run, with per-product counts and disconnect.
	 */
	private PDUniqueItemsPerSterilizationRun pdUniqueItemsPerSterilizationRun;
	/**
	 * Cleanroom batch records: weights, validation, status changes, owner batch levels and packing
	 * collections.
	 */
	private PDCleanroomBatch pdCleanroomBatch;
	private PDMachineCompartmentLimit pdMachineCompartmentLimit;
	private PDCleanroomBatchContent pdCleanroomBatchContent;
	private PDCleanroomBatchCustomer pdCleanroomBatchCustomer;
	private PDCleanroomBatchCountContent pdCleanroomBatchCountContent;
	private PDMachineCompartment pdMachineCompartment;
	private PDRouteControl pdRouteControl;
	private PDCleanroomBatchPKBox pdCleanroomBatchPKBox;
	private PDFlexibleStorageLocation pdFlexibleStorageLocation;
	private PDCustomer pdCustomer;
	
	/**
	 * Holds the multi-step ORS logic this class delegates to: generating unique items, packs and
	 * scan records, loading packs on carts, cleanroom batch status changes and confirmation mails.
	 */
	private OrsService orsService;
	
	private MessageWebPortalService messageWebPortalService;
	/**
	 * Tracks per session which packing note lines are being processed; filled by
	 * registerPackingNoteLinePerSession and read by getDataForAssemblePacks.
	 */
	private ServerSessionMgr serverSessionMgr;
	/**
	 * Resolves stay IDs from a stay type and number, and status IDs from a group and code, for a
	 * given locale.
	 */
	private AppServerCache appServerCache;
	private DatabaseSettingsCache databaseSettingsCache;
	/**
	 * Answers module switches such as ORSDEPOSIT, ORSCUSTOMERRELATED and FLEXIBLESTORAGE, and
	 * integer settings such as PACKLABELPRINTING.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	private ApplicationAccessService applicationAccessService;
  
	@Override
	public List<VUPCartCurrentContents> getCurrentContents(SelectionCriteria sc, long cartTypeID) throws ServerArchipelException
	{
		return pdCart.getCurrentContents(sc, cartTypeID);
	}

	@Override
	public int getNextValueForCartNumber(long cartTypeID) throws ServerArchipelException
	{
		return pdCart.getNextValueForCartNumber(cartTypeID);
	}

	@Override
	public UniqueIdConfiguration getUniqueIdConfiguration(int packageType) throws ServerArchipelException
	{
		return pdUniqueIdConfiguration.getGenerateConfiguration(packageType);
	}

	@Override
	public List<CartType> getAllCartTypesForComboBox(SelectionCriteria sc) throws ServerArchipelException
	{
		return pdCartType.getAllCartTypesForComboBox(sc);
	}

	@Override
	public List<DTOCarts> getCollectionForCartsTable(SelectionCriteria sc) throws ServerArchipelException
	{
		return pdCartType.getCollectionForCartsTable(sc);
	}

	@Override
	public List<BusinessUnit> getAllBusinessUnits() throws ServerArchipelException
	{
		return pdBusinessUnit.getAllBusinessUnits();
	}

	@Override
	public boolean isDeliverToBU(long businessUnitID) throws ServerArchipelException
	{
		return pdBusinessUnit.isDeliverToBU(businessUnitID);
	}

	@Override
	public List<ORDeliverBusinessUnit> getAllORDeliverToBU(long orBUID) throws ServerArchipelException
	{
		return pdBusinessUnit.getAllORDeliverToBU(orBUID);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void removeORDeliverToBU(long orBUID, long deliverToBUID) throws ServerArchipelException
	{
		// Commits the removal of the delivery link between the OR business unit and the delivery
		// business unit; getAllORDeliverToBU reads those same links.
		pdBusinessUnit.removeORDeliverToBU(orBUID, deliverToBUID);
	}

	@Override
	public List<ProductORPack> getAllProductsByExpirationCode(long expirationCodeID, SelectionCriteria selectionCriteria) throws ServerArchipelException
	{
		return pdProductORPack.getAllProductsByExpirationCode(expirationCodeID, selectionCriteria);
	}

	@Override
	public UniqueORPack getUniqueORPackWithContents(long id, boolean isPackContent) throws ServerArchipelException
	{
		return pdProductORPack.getUniqueORPackWithContents(id, isPackContent);
	}

	@Override
	public UniqueORPack getUniqueORPack(long id) throws ServerArchipelException
	{
		return pdProductORPack.getUniqueORPack(id);
	}

	@Override
	public List<DTOORHistory> getORHistory(SelectionCriteria sc, long uniqueItemId, boolean isContent) throws ServerArchipelException
	{
		return pdProductORPack.getORHistory(sc, uniqueItemId, isContent);
	}

	@Override
	public UniqueORPack isORPackContents(long id, boolean checkDeliver) throws ServerArchipelException
	{
		// Despite the flag-like name, returns the UniqueORPack the data layer finds for the given
		// unique item ID, with checkDeliver passed through; callers receive the pack object, not a
		// boolean.
		return pdProductORPack.getORPackForUniqueItem(id, checkDeliver);
	}
	
	@Override
	@AbsTransactional(doCommit = true)
	public void updateCartForPackScan(Cart cart) throws ServerArchipelException
	{
		// A null cart is ignored: nothing is updated and no error is raised.
		if( cart == null )
			return;
		pdCart.updateCartForPackScan(cart.getID());
	}

	@Override
	public CartInfo getCartByIDCodeOrNumberCheck(String idCode) throws ServerArchipelException
	{
		return pdCart.getCartByIDCodeOrNumberCheck(idCode);
	}

	@Override
	public CartInfo getCartByIDCodeOrNumberCheck(String idCode, boolean checkForCounterSterilizationProcesses) throws ServerArchipelException
	{
		// Uses the four-argument lookup with -1L as sterilizer ID and null as first cart, so only
		// the ID code and the counter-sterilization flag come from the caller.
		return pdCart.getCartByIDCodeOrNumberCheck(idCode, -1l, null, checkForCounterSterilizationProcesses);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void loadOnCart(long cartID, long itemID, long loadEmployeeID, long employeeID, Timestamp ts, Stay stay, int action, long treatmentTypeID, long customer) throws ServerArchipelException
	{
		// The incoming Stay is used only for its type and number. It is replaced by a Stay built
		// from the ID that appServerCache resolves for them, looked up with the JVM default locale
		// rather than the session locale, before the service loads the item.
		stay = new Stay(appServerCache.getStayID(stay.getStayType(), stay.getStayNr(), Locale.getDefault()));
		orsService.loadOnCart(cartID, itemID, loadEmployeeID, employeeID, ts, stay, action, treatmentTypeID, customer);
	}

	@Override
	public int getNoOfPrintingLabelsPerWorkstation(long workstationID) throws ServerArchipelException
	{
		return pdWorkstation.getNoOfPrintingLabelsPerWorkstation(workstationID);
	}

	@Override
	public ArrayList<PrintQueue> printLabels(CallbackObject co, long plantDepartmentID, long employeeID, int action) throws ServerArchipelException
	{
		// A bean is fetched on each call, and initialize supplies the callback, plant department,
		// employee and action before printLabels runs; no ID list is given here, unlike
		// reprintLabels.
		PrintLabelsExecutor printLabelsExecutor = Main.getBean(PrintLabelsExecutor.class);
		printLabelsExecutor.initialize(co, null, plantDepartmentID, employeeID, action);
		return printLabelsExecutor.printLabels();
	}

	@Override
	@AbsTransactional(doCommit = true)
	public ArrayList<PrintQueue> approveCharge(long cartID, String chargeNumber, long treatmentTypeID, boolean printChargeLabel, long employeeID) throws ServerArchipelException
	{
		PrintLabelsExecutor printLabelsExecutor = Main.getBean(PrintLabelsExecutor.class);
		// No callback or ID list is given. The slot that printLabels fills with a plant department
		// ID receives the session workstation's ID here, with -1 as employee and 0 as action. The
		// caller's employee goes only to the charge approval itself.
		printLabelsExecutor.initialize(null, null, getSession().getWorkstation().getID(), -1l, 0);
		return printLabelsExecutor.approveCharge(cartID, chargeNumber, treatmentTypeID, printChargeLabel, employeeID);
	}

	@Override
	public ArrayList<PrintQueue> printCleanroomLabels(CallbackObject co, long plantDepartmentID, long employeeID, int action, List collectionForCleanroomBatchContent) throws ServerArchipelException
	{
		PrintLabelsExecutor printLabelsExecutor = Main.getBean(PrintLabelsExecutor.class);
		printLabelsExecutor.initialize(co, null, plantDepartmentID, employeeID, action);
		return printLabelsExecutor.printCleanRoomLabels(collectionForCleanroomBatchContent);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public ArrayList recallPacks(CallbackObject co, long sterilizationRunID, Employee employee, ReasonCode reasonCode, boolean sendMailWETransport, boolean sendMailOrderingDepartment, boolean pageBreak1, boolean printcharge, boolean printChargeSeparateLabel) throws ServerArchipelException
	{
		// Collects the packs recorded for the run first, so the executor starts from the same kind
		// of pack list that the list-based overload receives.
		ArrayList packs = pdUniqueORPack.getPacksForRecallSterilizationRun(sterilizationRunID);
		RecallPacksExecutor recallPacksExecutor = Main.getBean(RecallPacksExecutor.class);
		recallPacksExecutor.initialize(co, packs, employee, reasonCode, sendMailWETransport, sendMailOrderingDepartment);
		
		// The run object carries only recall data: employee, reason code, and whether the recall
		// report counts as printed, taken from printcharge. The executor is then flagged as a run
		// recall and handed this object.
		SterilizationRun sr = new SterilizationRun(sterilizationRunID);
		sr.setRecallEmployee(employee);
		sr.setRecallReasonCode(reasonCode);
		sr.setRecallReportPrinted(printcharge);
		recallPacksExecutor.setIsRecallSterilizationRun(true);
		recallPacksExecutor.setSterilizationRun(sr);
		
		return recallPacksExecutor.recallPacks();
	}

	@Override
	@AbsTransactional(doCommit = true)
	public ArrayList recallPacks(CallbackObject co, ArrayList packs, Employee employee, ReasonCode reasonCode, boolean sendMailToWE, boolean sendMailToCustomer, boolean printPackingNote, boolean printRecallReport, boolean markAsToBeCancelled) throws ServerArchipelException
	{
		// Recalls a caller-chosen list of packs; this overload sets neither the run-recall flag
		// nor a run on the executor.
		RecallPacksExecutor recallPacksExecutor = Main.getBean(RecallPacksExecutor.class);
		recallPacksExecutor.initialize(co, packs, employee, reasonCode, sendMailToWE, sendMailToCustomer);
		
		return recallPacksExecutor.recallPacks();
	}

	@Override
	public List<DTOORPackStatusControlLabels> getORLabelsInfo(SelectionCriteria sc, int showAll, int forGenerate, long customerID, long deliveryPointID, long procBU, long intBU, int deliveryOrHandover, long dateFrom, long dateTo) throws ServerArchipelException
	{
		// Date bounds arrive as long values and are turned into dates with
		// ABSDateUtils.fromLongToDate before the query; all other filters pass through unchanged.
		return pdProductORPack.getORLabelsInfo(sc, showAll, forGenerate, customerID, deliveryPointID, procBU, intBU, deliveryOrHandover, ABSDateUtils.fromLongToDate(dateFrom), ABSDateUtils.fromLongToDate(dateTo));
	}

	@Override
	public List<DTOORPackStatusControlCustomer> getORCustomerInfo(SelectionCriteria sc, int labelsPer1Customer, int showAll, long customerID, long deliveryPointID, long procBU, long intBU, int deliveryOrHandover, long dateFrom, long dateTo) throws ServerArchipelException
	{
		return pdProductORPack.getORCustomerInfo(sc, labelsPer1Customer, showAll, customerID, deliveryPointID, procBU, intBU, deliveryOrHandover, ABSDateUtils.fromLongToDate(dateFrom), ABSDateUtils.fromLongToDate(dateTo));
	}

	@Override
	public List<DTOORPackStatusControlCustomerDetails> getORCustomerDetailsInfo(long pnID) throws ServerArchipelException
	{
		return pdProductORPack.getORCustomerDetailsInfo(pnID);
	}

	@Override
	public List<DTOORPackStatusControlShowOrders> getOROrders(long productID, long sizeDefinitionID, long finishingMethodID, long deliveryPointID, long procBU, SelectionCriteria sc) throws ServerArchipelException
	{
		return pdProductORPack.getOROrders(productID, sizeDefinitionID, finishingMethodID, deliveryPointID, procBU, sc);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void saveOrUpdateORLabelsPerWorkstation(DTOORPackStatusControlLabels dtoLabels, boolean doForGenerate) throws ServerArchipelException
	{
		pdProductORPack.saveOrUpdateORLabelsPerWorkstation(dtoLabels, doForGenerate);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void assembleORPackContents(UniqueORPackContents uniqueORPackContents, UniqueItemScanInfo uisi) throws ServerArchipelException
	{
		pdUniqueORPackContents.assembleORPackContents(uniqueORPackContents, uisi);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public long addUniqueORPackContents(PersistentObject persistentObject) throws ServerArchipelException
	{
		return pdUniqueORPackContents.addUniqueORPackContents(persistentObject);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public DTOActive processTSORSUniquePack(UniqueItemScanInfo uisi, DTOAssemblePacks dtoAssemblePack, long uniqueORPackId, DTOAssemblePackContents packContentToBeProcessed, PackContentsAlternative packContentAltToBeProcessed) throws ServerArchipelException
	{
		DTOActive ret = null;
		PackingNoteLine pnl = new PackingNoteLine(dtoAssemblePack.getID());
		// The line goes through the locking call before loadInfo reads its quantities, so the
		// closed-line check below works on the values fetched under that call.
		pdPackingNoteLine.lockAndGetUpdateInfo(pnl);
		pdPackingNoteLine.loadInfo(pnl);
		// A line is closed once its assembled quantity reaches the amount to deliver. With 5 to
		// deliver and 4 assembled the scan proceeds; with 5 and 5 a
		// PackingNoteLineAssembledException with an empty message is thrown before any pack or
		// content is written.
		if( pnl.getToBeDeliveredAmount() <= pnl.getAssembledQuantity() ) {
			throw new PackingNoteLineAssembledException("");
		} else {

		// The customer product list valid today is queried only when two conditions hold: the
		// scanned item already belongs to a pack, and its status ID equals the OR status code "10"
		// resolved for the session locale. The query uses that pack's customer, product, size
		// definition and finishing method.
		UniqueORPack uop = pdProductORPack.getORPackForUniqueItem(uisi.getId());
		if( uop != null && uisi.getStatusID() == appServerCache.getStatusID("OR", "10", getSession().getLocale()) ) {
			pdProductListPerCustomer.getProductListPerCustomer(Date.valueOf(LocalDate.now()), uop.getCustomer().getID(), uop.getProduct().getID(), uop.getSizeDefinition().getID(), uop.getFinishingMethod().getID());
		}

		// The logged-in user's employee is recorded as creator of a new pack and as the employee
		// who loads the completed pack on a cart.
		Employee employee = getSession().getSysUserProfile().getEmployee();
		
		UniqueORPack uniqueORPack = new UniqueORPack(uniqueORPackId);
		boolean hasCustomerRelatedModule = systemSettingsAndModulesMgr.hasModule(ABSModules.ORSCUSTOMERRELATED);
		// A delivery point is attached to a new pack only when the ORSCUSTOMERRELATED module is on
		// and the DTO has a delivery point; otherwise null is passed to pack generation.
		DeliveryPoint deliveryPoint = hasCustomerRelatedModule && dtoAssemblePack.getDeliveryPoint() != null ? new DeliveryPoint(dtoAssemblePack.getDeliveryPoint().getID()) : null;

		// An ID of zero or less means this scan starts the pack. The OR product and its product
		// info are loaded, then a unique item is generated for the distribution point, size,
		// finishing method and delivery date. The pack is created from that item and linked to the
		// packing note line, and a scan record is written for both; each step uses the result of
		// the one before.
		if( uniqueORPackId <= 0 ) { // creaza uniquepack
			ProductORPack productORPack = new ProductORPack(dtoAssemblePack.getProduct().getID());
			pdProductORPack.load(productORPack);
			pdProduct.loadInfo(productORPack);

			UniqueItem ui = orsService.generateUniqueItemForORS(dtoAssemblePack.getDistributionPoint().getID(), productORPack, dtoAssemblePack.getSizeDefinition().getID(), dtoAssemblePack.getFinishingMethod().getID(), dtoAssemblePack.getDeliveryDate());
			uniqueORPack = orsService.generateUniqueORPackForORS(productORPack, ui, employee, deliveryPoint, dtoAssemblePack.getID());
			orsService.generateScanRecordForORS(ui, uniqueORPack);
		} else {
			// An existing pack is read from the database so its treatment type is known for the
			// cart load further down.
			pdUniqueORPack.loadInfo(uniqueORPack);
		}

		long uoc = 0;
		// Lookup key for an existing content row: pack ID, then row, position and pack sequence,
		// each turned into null when not positive, then the planned product, size definition and
		// finishing method. For example, row 0, position 2 and sequence 1 are searched as
		// ROWNUMBER null, POSITIONNUMBER 2 and PACKSEQUENCE 1. Product and size are the planned
		// ones even when an alternative was scanned.
		String[] paramCodes = { "UNIQUEITEM_ID", "ROWNUMBER", "POSITIONNUMBER", "PACKSEQUENCE", "PRODUCT_ID", "SIZEDEFINITION_ID", "FINISHINGMETHOD_ID" };
		Object[] paramValues = { uniqueORPack.getID(),  Integer.valueOf(packContentToBeProcessed.getRowNumber()).intValue() > 0 ? packContentToBeProcessed.getRowNumber() : null, Integer.valueOf(packContentToBeProcessed.getPositionNumber()).intValue() > 0 ? packContentToBeProcessed.getPositionNumber() : null, Integer.valueOf(packContentToBeProcessed.getPackSequence()).intValue() > 0 ? packContentToBeProcessed.getPackSequence() : null, packContentToBeProcessed.getProduct().getID(), packContentToBeProcessed.getSizeDefinition().getID(), packContentToBeProcessed.getFinishingMethod().getID() };
			try {
				// Any exception from the lookup is treated as no matching row, leaving uoc at 0 so
				// the branch below creates the row.
				uoc = HelperService.getIDByCode("UNIQUEORPACKCONTENTS", "UNIQUEORPACKCONTENTS_ID", paramCodes.length, paramCodes, paramValues);
			} catch (Exception ex1) { 
				uoc = 0;
			}
			
			UniqueORPackContents uniqueORPackContents = new UniqueORPackContents();
			// The content points at a pack object holding only the pack ID, and that object
			// carries the scanned item's primary ID for assembleORPackContents.
			uniqueORPackContents.setUniqueItem(new UniqueORPack(uniqueORPack.getID()));
			uniqueORPackContents.getUniqueItem().setPrimaryID(uisi.getPrimaryID());
			// Creates the content row only when none matched. Product and size come from the
			// alternative when one was chosen. Finishing method, sequence, row, position and
			// remark come from the planned content, and the non-unique quantity is 0 on this
			// unique-item path.
			if( uoc == 0 ) {
				if( packContentAltToBeProcessed == null ) {
					uniqueORPackContents.setProduct(new Product(packContentToBeProcessed.getProduct().getID()));
					uniqueORPackContents.setSizeDefinition(new SizeDefinition(packContentToBeProcessed.getSizeDefinition().getID()));
				} else {
					uniqueORPackContents.setProduct(new Product(packContentAltToBeProcessed.getProduct().getID()));
					uniqueORPackContents.setSizeDefinition(new SizeDefinition(packContentAltToBeProcessed.getSizeDefinition().getID()));
				}
				uniqueORPackContents.setFinishingMethod(new FinishingMethod(packContentToBeProcessed.getFinishingMethod().getID()));
				uniqueORPackContents.setQtyNonUnique(0);
				uniqueORPackContents.setPackSequence(packContentToBeProcessed.getPackSequence());
				uniqueORPackContents.setRowNumber(packContentToBeProcessed.getRowNumber());
				uniqueORPackContents.setPositionNumber(packContentToBeProcessed.getPositionNumber());
				uniqueORPackContents.setRemark(packContentToBeProcessed.getRemark());
				uoc = pdUniqueORPackContents.create(uniqueORPackContents);
			}
			
			// Whether found or just created, the row ID is set before the scanned item is attached
			// to that row.
			uniqueORPackContents.setID(uoc);
			pdUniqueORPackContents.assembleORPackContents(uniqueORPackContents, uisi);
			
			// The pack counts as complete unless a content row reports isNotPackedComplete. The
			// loop stops at the first such row, and a null list leaves the pack complete. The
			// delivery date used here is the DTO's own date object.
			boolean completePack = true;
			
			ArrayList<DTOAssemblePackContents> packContents = pdUniqueORPackContents.getAllPackConetntsForAssemblePack(uniqueORPack.getID(), dtoAssemblePack.getProduct().getID(), dtoAssemblePack.getDeliveryDate());
			if( packContents != null ) {
				Iterator<DTOAssemblePackContents> it = packContents.iterator();
				DTOAssemblePackContents dto = null;
				while( completePack && it.hasNext() ) {
					dto = it.next();
					if( dto.isNotPackedComplete() ) {
						completePack = false;
					}
				}
			}

			if( completePack ) {
				boolean hasCartModule = systemSettingsAndModulesMgr.hasModule(ABSModules.ORSDEPOSIT);
				// A missing treatment type becomes -1, and the stay choice below treats -1 or any
				// ID of zero or less as having none.
				long tType = uniqueORPack.getTreatmentType() == null ? -1 : uniqueORPack.getTreatmentType().getID();
				Stay stay = null;
				
				// Stay type 3 number 45 is used only when three conditions hold: the ORSDEPOSIT
				// module is on, the pack has no treatment type, and the current business unit has
				// a non-sterile deposit location. In every other case stay type 3 number 30 is
				// used; for example, a pack with treatment type ID 12 goes to 3/30 even with the
				// module on.
				if( hasCartModule && tType <= 0 && !ABSStringUtils.isEmpty(getSession().getCurrentBusinessUnit().getDepositLocationNonSterile()) ) {
					stay = new Stay(appServerCache.getStayID(3, 45, getSession().getLocale())); 
				} else {
					stay = new Stay(appServerCache.getStayID(3, 30, getSession().getLocale())); 
				}				
				
				// The completed pack is loaded with cart ID -1, action 1, the current time and its
				// treatment type. The line's assembled quantity then rises by one and is stored,
				// so a finished pack counts once: 3 assembled becomes 4. An incomplete pack leaves
				// the line untouched.
				orsService.loadOnCart(uniqueORPack, -1, -1, employee.getID(), Timestamp.valueOf(LocalDateTime.now()), stay, 1, tType, -1);
				pnl.setAssembledQuantity(pnl.getAssembledQuantity()+1);
				pdPackingNoteLine.storeInfo(pnl);
			}
			
			// The result carries the pack ID, with active true only when this scan completed the
			// pack, so the caller can tell a finished pack from one still being filled.
			ret = new DTOActive(uniqueORPack.getID());
			ret.setActive(completePack);
		}
		return ret;
	}

	@Override
	@AbsTransactional(doCommit = true)
	public PrintQueue printORSPackLabel(long uniquePackID) throws ServerArchipelException
	{
		// The pool record is read under the same ID as the pack, and its business unit is loaded
		// too, before OrsService builds the print queue entry from both.
		UniqueORPack uniqueORPack = new UniqueORPack(uniquePackID);
		UniqueItemPool uip = new UniqueItemPool(uniquePackID);
		pdUniqueORPack.loadInfo(uniqueORPack);
		pdUniqueItem.loadInfo(uip);
		pdBusinessUnit.load(uip.getBusinessUnit());
		return orsService.createPrintQueueForTSORS(uniqueORPack, uip);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public DTOActive processTSORSNonUniquePackContent(long uniquePackID, DTOAssemblePacks dtoAssemblePack, long deliveryDateL, DTOAssemblePackContents packContentToBeProcessed, PackContentsAlternative packContentAltToBeProcessed, String lotNumber, int qtyNonUnique) throws ServerArchipelException
	{
		// This converted date drives only the completeness check; generating a unique item for a
		// new pack still uses the DTO's delivery date.
		Date deliveryDate = ABSDateUtils.fromLongToDate(deliveryDateL);

		DTOActive ret = null;
		PackingNoteLine pnl = new PackingNoteLine(dtoAssemblePack.getID());
		// Same lock, reload and closed-line check as processTSORSUniquePack: the scan is refused
		// once the assembled quantity has reached the amount to deliver.
		pdPackingNoteLine.lockAndGetUpdateInfo(pnl);
		pdPackingNoteLine.loadInfo(pnl);
		if( pnl.getToBeDeliveredAmount() <= pnl.getAssembledQuantity() ) {
			throw new PackingNoteLineAssembledException("");
		} else {
		Employee employee = getSession().getSysUserProfile().getEmployee();
		
		UniqueORPack uniqueORPack = new UniqueORPack(uniquePackID);
		// A new pack is created as in the unique path; here the delivery point is worked out only
		// when a pack is being created.
		if( uniquePackID <= 0 ) {
			ProductORPack productORPack = new ProductORPack(dtoAssemblePack.getProduct().getID());
			pdProductORPack.load(productORPack);
			pdProduct.loadInfo(productORPack);
			
			boolean hasCustomerRelatedModule = systemSettingsAndModulesMgr.hasModule(ABSModules.ORSCUSTOMERRELATED);
			DeliveryPoint deliveryPoint = hasCustomerRelatedModule && dtoAssemblePack.getDeliveryPoint() != null ? new DeliveryPoint(dtoAssemblePack.getDeliveryPoint().getID()) : null;

			UniqueItem ui = orsService.generateUniqueItemForORS(dtoAssemblePack.getDistributionPoint().getID(), productORPack, dtoAssemblePack.getSizeDefinition().getID(), dtoAssemblePack.getFinishingMethod().getID(), dtoAssemblePack.getDeliveryDate());
			uniqueORPack = orsService.generateUniqueORPackForORS(productORPack, ui, employee, deliveryPoint, dtoAssemblePack.getID());
			orsService.generateScanRecordForORS(ui, uniqueORPack);
		} else {
			pdUniqueORPack.loadInfo(uniqueORPack);
		}

		// No existing row is looked up here, so each call adds a new content row with the given
		// non-unique quantity and lot number. Product and size come from the alternative when one
		// is set, the rest from the planned content. Row, position and sequence are stored as
		// given, zero included.
		UniqueORPackContents uniqueORPackContents = new UniqueORPackContents();
		uniqueORPackContents.setUniqueItem(new UniqueORPack(uniqueORPack.getID()));
		uniqueORPackContents.setPackSequence(packContentToBeProcessed.getPackSequence());
		uniqueORPackContents.setRowNumber(packContentToBeProcessed.getRowNumber());
		uniqueORPackContents.setPositionNumber(packContentToBeProcessed.getPositionNumber());
		if( packContentAltToBeProcessed == null ) {
			uniqueORPackContents.setProduct(new Product(packContentToBeProcessed.getProduct().getID()));
			uniqueORPackContents.setSizeDefinition(new SizeDefinition(packContentToBeProcessed.getSizeDefinition().getID()));
		} else {
			uniqueORPackContents.setProduct(new Product(packContentAltToBeProcessed.getProduct().getID()));
			uniqueORPackContents.setSizeDefinition(new SizeDefinition(packContentAltToBeProcessed.getSizeDefinition().getID()));
		}
		uniqueORPackContents.setFinishingMethod(new FinishingMethod(packContentToBeProcessed.getFinishingMethod().getID()));
		uniqueORPackContents.setQtyNonUnique(qtyNonUnique);
		uniqueORPackContents.setRemark(packContentToBeProcessed.getRemark());
		uniqueORPackContents.setLotNumber(lotNumber);
		uniqueORPackContents.setID(pdUniqueORPackContents.addUniqueORPackContents(uniqueORPackContents));
		
		boolean completePack = true;
		
		// Completeness, stay choice, cart load and the +1 on the assembled quantity follow the
		// same rules as processTSORSUniquePack, with the converted delivery date in the
		// completeness query.
		ArrayList<DTOAssemblePackContents> packContents = pdUniqueORPackContents.getAllPackConetntsForAssemblePack(uniqueORPack.getID(), dtoAssemblePack.getProduct().getID(), deliveryDate);
		if( packContents != null ) {
			Iterator<DTOAssemblePackContents> it = packContents.iterator();
			DTOAssemblePackContents dto = null;
			while( completePack && it.hasNext() ) {
				dto = it.next();
				if( dto.isNotPackedComplete() ) {
					completePack = false;
				}
			}
		}

		if( completePack ) {
			boolean hasCartModule = systemSettingsAndModulesMgr.hasModule(ABSModules.ORSDEPOSIT);
			long tType = uniqueORPack.getTreatmentType() == null ? -1 : uniqueORPack.getTreatmentType().getID();
			Stay stay = null;
			
			if( hasCartModule && tType <= 0 && !ABSStringUtils.isEmpty(getSession().getCurrentBusinessUnit().getDepositLocationNonSterile()) ) {
				stay = new Stay(appServerCache.getStayID(3, 45, getSession().getLocale())); 
			} else {
				stay = new Stay(appServerCache.getStayID(3, 30, getSession().getLocale())); 
			}				
			
			orsService.loadOnCart(uniqueORPack, -1, -1, employee.getID(), Timestamp.valueOf(LocalDateTime.now()), stay, 1, tType, -1);

			pnl.setAssembledQuantity(pnl.getAssembledQuantity()+1);
			pdPackingNoteLine.storeInfo(pnl);
		}
		
		ret = new DTOActive(uniqueORPack.getID());
		ret.setActive(completePack);
		}
		
		return ret;
	}

	@Override
	public int lotNumberDefined(long uniqueORPackContents, long product, long sizeDef, String lotNumber) throws ServerArchipelException
	{
		return pdUniqueORPackContents.lotNumberDefined(uniqueORPackContents, product, sizeDef, lotNumber);
	}

	@Override
	public int lotNumberDefinedForPackContent(long product, long sizeDefinition, String lotNumber) throws ServerArchipelException
	{
		return pdUniqueORPackContents.lotNumberDefinedForPackContent(product, sizeDefinition, lotNumber);
	}

	@Override
	public void cancelPacks(CallbackObject co, List<List<Object>> ids, long reasonCodeID, long employeeID) throws ServerArchipelException
	{
		// The job bean receives the callback, the ID lists, the reason code and the employee, with
		// 0 as last argument, and runs at once.
		CancelPacksJob cancelPacksJob = Main.getBean(CancelPacksJob.class);
		cancelPacksJob.initialize(co, ids, reasonCodeID, employeeID, 0);
    // A ProcessCancelledException from the job is logged and swallowed, so the caller returns
    // normally after a user cancel; other exceptions propagate. This method carries no doCommit
    // annotation of its own.
    try {
    	cancelPacksJob.cancelPacks();
    } catch(ProcessCancelledException pce) {
      ExceptionHandlerServer.addToLog("Process cancelPacks by user!");
    }
	}

	@Override
	public List<PrintQueue> reprintLabels(CallbackObject co, List<Long> ids) throws ServerArchipelException
	{
		PrintLabelsExecutor printLabelsExecutor = Main.getBean(PrintLabelsExecutor.class);
		// The ID list goes into the slot that printLabels leaves null, with -1 for plant
		// department and employee and 0 as action.
		printLabelsExecutor.initialize(co, ids, -1, -1, 0);
		return printLabelsExecutor.reprintLabels();
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void stopAssembleORPackContents(long uniqueItemId) throws ServerArchipelException
	{
		pdUniqueORPackContents.stopAssembleORPackContents(uniqueItemId);
	}

	@Override
	public List<DTOORPackStatusControlPacks> getORPacks(SelectionCriteria sc, long intBU, long deliveryBU, int deliveryOrHandover, long dateFrom, long dateTo, boolean fromCustomers) throws ServerArchipelException
	{
		return pdUniqueORPack.getORPacks(sc, intBU, deliveryBU, deliveryOrHandover, ABSDateUtils.fromLongToDate(dateFrom), ABSDateUtils.fromLongToDate(dateTo), fromCustomers);
	}

	@Override
	public List<DTOORPackStatusControlPackContents> getORPackContents(SelectionCriteria selectionCriteria) throws ServerArchipelException
	{
		return pdUniqueORPack.getORPackContents(selectionCriteria);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public UniqueItemScanInfo getUniqueItemInfoForScanInPack(String primaryID, int barcodeType, long productID, byte productType, long isObject, long toStay, boolean isParent, boolean scanOutOfStock) throws ServerArchipelException
	{
		// Marked doCommit although it returns scan information, so whatever the data layer writes
		// during the lookup is committed.
		return pdUniqueItem.getUniqueItemInfoForScanInPack(primaryID, barcodeType, productID, productType, isObject, toStay, isParent, scanOutOfStock);
	}

	@Override
	public List<DTOORPackStatusControlShowOrders> getORProcessOrders(long businessUnitID, long departmentID, int showAll, Long processingDate) throws ServerArchipelException
	{
		return pdProductORPack.getORProcessOrders(businessUnitID, departmentID, showAll, processingDate);
	}

	@Override
	public List<ProductORPack> getAllORProductsMinimalInfo() throws ServerArchipelException
	{
		return pdProductORPack.getAllORProductsMinimalInfo();
	}

	@Override
	public CartInfo getCartByIDCodeOrNumberCheckForConfirmStrilization(String cartIDCode, int cartNumber, long sterilizerID, CartInfo firstCart) throws ServerArchipelException
	{
		// The three-argument lookup checks the scanned cart against the sterilizer and against the
		// first cart already accepted for the run.
		return pdCart.getCartByIDCodeOrNumberCheck(cartIDCode, sterilizerID, firstCart);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public long processingConfirmSterilization(ArrayList cartList, ArrayList charArray, long sterilizerID, String chargeNumber, long treatmentTypeID, long employeeID, long reject, int action) throws ServerArchipelException
	{
		// The action selects the step: 1 confirms the run using the character data, 2 rejects and
		// cancels the packs, 3 rejects for resterilization, and 4 rejects and unloads the carts.
		// Codes 2 to 4 also pass the reject reason. Any other action calls nothing and returns -1,
		// although the processing bean is still fetched.
		long ret = -1;
		ConfirmSterilizationProcessing csp = Main.getBean(ConfirmSterilizationProcessing.class);
		switch( action ) {
			case 1: ret = csp.confirmSterilization(cartList, charArray, sterilizerID, chargeNumber, treatmentTypeID, employeeID); break;
			case 2: ret = csp.rejectSterilizationCancelPacks(cartList, sterilizerID, chargeNumber, treatmentTypeID, employeeID, reject); break;
			case 3: ret = csp.rejectSterilizationResterilize(cartList, sterilizerID, chargeNumber, treatmentTypeID, employeeID, reject); break;
			case 4: ret = csp.rejectSterilizationUnloadCart(cartList, sterilizerID, chargeNumber, treatmentTypeID, employeeID, reject); break;
		}
		return ret;
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void processOrders(ArrayList list, boolean forGenerate, boolean refreshAll, long productID, int homeDepartment, long deliveryPoint) throws ServerArchipelException
	{
		// Label needs are keyed by the string that OrsService builds in addPNLToHashMap, so lines
		// and contents sharing a key add up in one entry.
		HashMap<String, DTOOrLabelsPerWorkstation> productMap = new HashMap<String, DTOOrLabelsPerWorkstation>();
		// With refreshAll, the workstation's existing OR label rows are deleted first, so the
		// update at the end starts from an empty set.
		if( refreshAll ) {
			pdWorkstation.deleteOrLabelsPerWorkstation(getSession().getWorkstation().getID()); 
		}
		for(int i=0; i<list.size(); i++) {
			// Each selected order row is read as a packing note ID; the note and all its lines are
			// loaded and the lines attached to the note.
			DTOORPackStatusControlShowOrders object = (DTOORPackStatusControlShowOrders) list.get(i);
			PackingNote packingNote = new PackingNote(object.getID());
			pdPackingNote.load(packingNote);
			List packLines = pdPackingNoteLine.loadAll(packingNote.getID());
			packingNote.setAllPackingNoteLines(packLines);
			if( packLines != null ) {
				for(int k=0; k<packLines.size(); k++) {
					PackingNoteLine packLine = (PackingNoteLine) packLines.get(k);
					pdProduct.loadInfo(packLine.getProduct());
					// Only lines still short of delivery count (for example 3 delivered of 5), and
					// only products whose pack type is 2.
					if( packLine.getDeliveredAmount() < packLine.getToBeDeliveredAmount() && packLine.getProduct().getPackType() == 2 ) {
						// A positive productID keeps only lines of that product. A negative
						// productID keeps lines whose product loads as an OR pack, and a failed
						// load skips the whole line, contents included. A productID of 0 matches
						// neither branch, so nothing is added.
						if( productID > 0 && packLine.getProduct().getID() == productID ) {
							orsService.addPNLToHashMap(productMap, packLine, null);
						} else if( productID < 0 ) {
							ProductORPack productOR = new ProductORPack(packLine.getProduct().getID());
							try {
								pdProductORPack.load(productOR);
							} catch (Exception ex) {
								continue;
							}
							orsService.addPNLToHashMap(productMap, packLine, null);
						}
						// The line's pack contents are read even when the line itself was not
						// added, and each content is filtered by the same productID rules; a
						// failed OR pack load skips just that content.
						ArrayList packContents = pdPackingNoteLine.getAllORPackingNoteLineContents(packLine.getID());
						if( packContents != null ) {
							for(int j=0; j<packContents.size(); j++) {
								PackContents content = (PackContents) packContents.get(j);
								if( productID > 0 && content.getProduct().getID() == productID ) {
									orsService.addPNLToHashMap(productMap, packLine, content);
								} else if( productID < 0 ) {
									ProductORPack productOR = new ProductORPack(content.getProduct().getID());
									try {
										pdProductORPack.load(productOR);
									} catch (Exception ex) {
										continue;
									}
									orsService.addPNLToHashMap(productMap, packLine, content);
								}
							}						
						}
					}
				}
			}
		}
		
		// Outside generation, labels already available for the same product, size and finishing
		// method are subtracted: 10 needed with 4 available leaves 6, while 12 available leaves
		// -2.
		if( !forGenerate ) {
			Set<String> keys = productMap.keySet();
			Iterator<String> it = keys.iterator();
			while( it.hasNext() ) {
				String key = it.next();
				DTOOrLabelsPerWorkstation label = productMap.get(key);
				double availableNow = pdProductORPack.getAvailableLabelsForProductID(label.getProductID(), label.getSizeDefinitionID(), label.getFinishingMethodID());
				label.setQuantity(label.getQuantity() - availableNow);
			}
		}
		
		// Only entries above zero are written, so a need fully covered by available labels, like
		// the -2 above, is dropped; the delivery point is passed along with them.
		List<DTOOrLabelsPerWorkstation> orders = productMap.values().stream().filter(label -> label.getQuantity() > 0).collect(Collectors.toList());
		pdWorkstation.updateORLabelsPerWorkstation(orders, deliveryPoint);
	}

	@Override
	public boolean isChargeNumberUnique(String chargeNumber) throws ServerArchipelException
	{
		return pdSterilizationRun.isChargeNumberUnique(chargeNumber);
	}

	@Override
	/**
	 *	Returneaza true daca exista carduri incarcate cu TreatmentType ID ul transmis ca parametru 
	 */
	public boolean isCartLoaded(long treatmentTypeID) throws ServerArchipelException
	{
		return pdCart.isCartLoaded(treatmentTypeID);
	}

	@Override
	public int getLabelsPerORPack(long orPackID) throws ServerArchipelException
	{
		return pdProductORPack.getLabelsPerORPack(orPackID);
	}

	@Override
	/**
	 *	Returns the first date that should have the calculated expected packing notes
	 *
	 *	@sc	SelectionCriteria
	 */
	public long getFirstDateWithAssemblePacksData(SelectionCriteria sc) throws ServerArchipelException
	{
		return ABSDateUtils.fromDateToLong(pdProductORPack.getFirstDateWithAssemblePacksData(sc));
	}

	@Override
	/**
	 * Inregistreaza in sesiunea curenta o linie de avizit care se proceseaza de catre utilizator
	 * 
	 * @param packingNoteLineId
	 */
	public void registerPackingNoteLinePerSession(long packingNoteLineId)
	{
		// This registration is what getDataForAssemblePacks reads back through
		// isPackingNoteLineProcessedByOtherSession to flag lines held by another workstation.
		serverSessionMgr.registerPackingNoteLinePerSession(getSession(), packingNoteLineId);
	}

	@Override
	/**
	 * Elimina din sesiunea curenta lista de linii de aviz care se proceseaza de catre utilizatori
	 */
	public void unregisterPackingNoteLinePerSession()
	{
		// Clears every line the current session registered, not just one.
		serverSessionMgr.unregisterPackingNoteLinePerSession(getSession());
	}

	@Override
	/**
	 * 	Returneaza datele necesare pentru tabela principala din formularul Assemble packs in mod On going
	 * 
	 *  @param sc
	 */
	public ArrayList<DTOAssemblePacks> getDataForAssemblePacks(SelectionCriteria sc) throws ServerArchipelException
	{
		ArrayList<DTOAssemblePacks> ret = null;
		
		// GROUP_TYPE defaults to 1 when absent, and a null criteria object skips the check
		// entirely; only group type 3 results are checked against other sessions.
		boolean hasPackingNoteLineCondition = false;
		if( sc != null ) {
			int groupType = 1;
			SelectionCriteria.ConditionObject co = sc.getConditionForField("GROUP_TYPE");
			if( co != null ) {
				groupType = (int) co.getValue();
			}
			hasPackingNoteLineCondition = groupType == 3;
		}		
		
		ret = pdProductORPack.getDataForAssemblePacks(sc);
		if( hasPackingNoteLineCondition && ret != null ) {
			Iterator<DTOAssemblePacks> it = ret.iterator();
			DTOAssemblePacks dto = null;
			while( it.hasNext() ) {
				dto = it.next();
				// Each row is flagged when another session has registered its packing note line,
				// at one session-manager call per row.
				dto.setProcessedByAnotherWorkstation(serverSessionMgr.isPackingNoteLineProcessedByOtherSession(getSession(), dto.getID()));
			}
		}
		return ret;
	}

	@Override
	@AbsTransactional(doCommit = true)
	/**
	 * Returneaza datele pentru Assemble pack si pune avizitul in status in peogress daca se poate
	 * 
	 * @param packingNoteLineID
	 */
	public DTOAssemblePacks putPackingNoteInProgressForTSORS(long packingNoteLineID) throws ServerArchipelException
	{
		DTOAssemblePacks dto = null;
		PackingNoteLine pnl = new PackingNoteLine(packingNoteLineID);
		pdPackingNoteLine.loadInfo(pnl);
		pdPackingNote.loadInfo(pnl.getPackingNote());

		boolean statusChanged = false;
		// If the note's status equals the PN status code "10", it moves to PN code "20" and the
		// change flag is set; any other status is left alone. After the switch, the same variable
		// holds the code 20 ID.
		long pngInStaus10ID = appServerCache.getStatusID("PN", "10", getSession().getLocale());
		if( pnl.getPackingNote().getStatus().getID() == pngInStaus10ID ) {
			pngInStaus10ID = appServerCache.getStatusID("PN", "20", getSession().getLocale());
			pdPackingNote.updatePackingNoteStatus(pnl.getPackingNote().getID(), pngInStaus10ID);
			statusChanged = true;
		}
		dto = new DTOAssemblePacks(packingNoteLineID);
		dto.setToBeDeliveredQuantity(pnl.getToBeDeliveredAmount());
		dto.setAssembledQuantity(pnl.getAssembledQuantity());
		// To-do is what remains to deliver: 8 to deliver with 3 assembled gives 5.
		dto.setToDoQuantity(pnl.getToBeDeliveredAmount() - pnl.getAssembledQuantity());
		dto.setPackingNoteStatusChanged(statusChanged);
		
		return dto;
	}

	@Override
	public ArrayList<DTOAssemblePackContents> getAllPackConetntsForAssemblePack(long uniqueORPackID, long orPackID, long deliveryDateL) throws ServerArchipelException
	{
		Date deliveryDate = ABSDateUtils.fromLongToDate(deliveryDateL);
		return pdUniqueORPackContents.getAllPackConetntsForAssemblePack(uniqueORPackID, orPackID, deliveryDate);
	}

	@Override
	public List<DTOProductLotNumber> getCollectionForProductLotNumber(long productID, String lotNumber, boolean showOnlyAvailable, long businessUnitID) throws ServerArchipelException
	{
		return pdProduct.getCollectionForProductLotNumber(productID, lotNumber, showOnlyAvailable, businessUnitID);
	}

	@Override 
	public List<DTOProductLotNumberDetails> getCollectionForProductLotNumberDetails(long businessUnitID, long productID, String lotNumber, long sizeDefinitionID, int receivedOrUsed) throws ServerArchipelException
	{
		return pdProduct.getCollectionForProductLotNumberDetails(businessUnitID, productID, lotNumber, sizeDefinitionID, receivedOrUsed);
	}

	@Override
	public List<SterilizationRun> getAllSterilizationRun(SelectionCriteria selectionCriteria) throws ServerArchipelException
	{
		return pdSterilizationRun.getCollection(selectionCriteria);
	}

	@Override
	public List<DTOORPackStatusControlPacks> getAllPacksForSterilizationRun(long sterilizationRunID) throws ServerArchipelException
	{
		return pdUniqueORPack.getAllPacksForSterilizationRun(sterilizationRunID);
	}

	@Override
	public DTOORPackStatusControlPacks loadPackForSterilizationRunStatusControl(long packID) throws ServerArchipelException
	{
		return pdUniqueORPack.loadPackForSterilizationRunStatusControl(packID);
	}

	@Override
	public List<DTOORPackStatusControlPacks> loadPacksPrintRecallReportForSterilizatioRun(long sterilizationRunID) throws ServerArchipelException
	{
		return pdUniqueORPack.loadPacksPrintRecallReportForSterilizatioRun(sterilizationRunID);
	}

	@Override
	public void updateSterilizationRunReprintRecallReport(long sterilizationRunID) throws ServerArchipelException
	{
		pdSterilizationRun.updateSterilizationRunReprintRecallReport(sterilizationRunID);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void unloadFromCart(long uniqueORPackID, long employeeID) throws ServerArchipelException
	{
		pdUniqueORPack.unloadFromCart(uniqueORPackID, employeeID);
	}

	@Override
	public void loadOrLAbelsPerWorkstation(PersistentObject po) throws ServerArchipelException
	{
		// The object must be an OrLabelsPerWorkstation; any other PersistentObject fails with a
		// ClassCastException at the cast.
		pdOrLabelsPerWorkstation.load((OrLabelsPerWorkstation)po);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void removeOrLAbelsPerWorkstation(PersistentObject po) throws ServerArchipelException
	{
		pdOrLabelsPerWorkstation.removeObject(po);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void updateORLabelForWorkstation(OrLabelsPerWorkstation orLabelsPerWorkstation, OrLabelsPerWorkstation initialOrLabels) throws ServerArchipelException
	{
		pdOrLabelsPerWorkstation.updateORLabelForWorkstation(orLabelsPerWorkstation, initialOrLabels);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void completeCharge(long chargeID) throws ServerArchipelException
	{
		// Three committed steps on the same run ID: the run's carts are made available, its
		// sterile packs get their status updated, and the run's status is set to 6.
		pdCart.updateCartToAvailable(chargeID);
		pdUniqueORPackSterile.updateStatusPacks(chargeID);
		pdSterilizationRun.updateStatus(chargeID, 6);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void disconnectCart(long cartID) throws ServerArchipelException
	{
		pdCart.disconnectCart(cartID);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void rejectCancelPacks(long sterilizationRunID, String chargeNumber, long rejectReasonCodeID, long employeeID) throws ServerArchipelException
	{
		// 1. iau pachetele din UNIQUEORPACKSTERILE
		SelectionCriteria sc = new SelectionCriteria();
		// Selects the sterile records of this run; each pack found is then cancelled with the
		// reject reason, employee and charge number, and 2 as last argument.
		sc.addCondition("STERILIZATIONRUN_ID", 1, Long.valueOf(sterilizationRunID), 9);
		List<UniqueORPackSterile> uniqueorpacksterile = pdUniqueORPackSterile.getCollection(sc);
		
		if( uniqueorpacksterile != null ) {
			for(int i=0; i<uniqueorpacksterile.size(); i++) {
				UniqueORPackSterile uorps = uniqueorpacksterile.get(i);
				pdUniqueORPack.cancelPack(uorps.getUniqueItem().getID(), rejectReasonCodeID, employeeID, chargeNumber, 2);
			}
		}
		
		// 2. schimb status in carduri incarcate ca urmare
		pdCart.updateCartToAvailable(sterilizationRunID);
		
		// 3. stochez reasonCodeID si employeeID pentru respectiva sterilizationRun
		pdSterilizationRun.updateRejectionStatusReasonCodeAndEmployee(sterilizationRunID, rejectReasonCodeID, employeeID);		
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void rejectUnloadCarts(long sr, String chargeNumber, long rejectReasonCode, long employeeID) throws ServerArchipelException
	{
		// verific daca exista modulul de Depozitare comenzi pentru a sti in ce stay mut pachetele daca e cazul
		long stayConfirmSterilization = appServerCache.getStayID(3, 40, getSession().getLocale()); 
		// The target stay starts as type 3 number 40 and switches to type 3 number 45 only when
		// the ORSDEPOSIT module is on and the current business unit has a non-sterile deposit
		// location; scanPacks applies the same rule.
		if( systemSettingsAndModulesMgr.hasModule(ABSModules.ORSDEPOSIT) && !ABSStringUtils.isEmpty(getSession().getCurrentBusinessUnit().getDepositLocationNonSterile()) ) {
			stayConfirmSterilization = appServerCache.getStayID(3, 45, getSession().getLocale());
		}
		// 1. iau pachetele din UNIQUEORPACKSTERILE
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("STERILIZATIONRUN_ID", 1, Long.valueOf(sr), 9);
		List<UniqueORPackSterile> uniqueorpacksterile = pdUniqueORPackSterile.getCollection(sc);
		
		if( uniqueorpacksterile != null ) {
			for(int i=0; i<uniqueorpacksterile.size(); i++) {
				UniqueORPackSterile uorps = uniqueorpacksterile.get(i);
				// Each pack of the run is moved to the chosen stay with the charge number. A scan
				// with transaction type 633 then records the reject reason, the new stay, the
				// sterile record's stay as previous stay, the current time and the charge number.
				pdSterilizationRun.updatePackForSterilizationRun(uorps, stayConfirmSterilization, chargeNumber);
				
				Scan scan = new Scan();
				scan.setTransactionType(new TransactionType(633));
				scan.setReasonCode(new ReasonCode(rejectReasonCode));
				scan.setStay(new Stay(stayConfirmSterilization));
				scan.setPrevStay(new Stay(uorps.getStay().getID()));
				scan.setTimestamp(Timestamp.valueOf(LocalDateTime.now()));
				scan.setBatchnumber(chargeNumber);
				
				pdScan.create(scan);
			}
		}
		
		// 2. schimb status in carduri incarcate ca urmare
		pdCart.updateCartToAvailable(sr);
		
		// 3. stochez reasonCodeID si employeeID pentru respectiva sterilizationRun
		pdSterilizationRun.updateRejectionStatusReasonCodeAndEmployee(sr, rejectReasonCode, employeeID);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void rejectSR(long sr, String chargeNumber, long rejectReasonCode, long employeeID) throws ServerArchipelException
	{
		// verific daca exista modulul de Depozitare comenzi pentru a sti in ce stay mut pachetele daca e cazul
		long stayConfirmSterilization = appServerCache.getStayID(3, 40, getSession().getLocale()); 
		if( systemSettingsAndModulesMgr.hasModule(ABSModules.ORSDEPOSIT) && !ABSStringUtils.isEmpty(getSession().getCurrentBusinessUnit().getDepositLocationNonSterile()) ) {
			stayConfirmSterilization = appServerCache.getStayID(3, 45, getSession().getLocale());
		}
		// 1. iau pachetele din UNIQUEORPACKSTERILE
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("STERILIZATIONRUN_ID", 1, Long.valueOf(sr), 9);
		List<UniqueORPackSterile> uniqueorpacksterile = pdUniqueORPackSterile.getCollection(sc);
		
		if( uniqueorpacksterile != null ) {
			for(int i=0; i<uniqueorpacksterile.size(); i++) {
				UniqueORPackSterile uorps = uniqueorpacksterile.get(i);
				pdSterilizationRun.updatePackForSterilizationRun(uorps, stayConfirmSterilization, chargeNumber);
				
				Scan scan = new Scan();
				// Same flow as rejectUnloadCarts, except that the scan uses transaction type 631.
				scan.setTransactionType(new TransactionType(631));
				scan.setReasonCode(new ReasonCode(rejectReasonCode));
				scan.setStay(new Stay(stayConfirmSterilization));
				scan.setPrevStay(new Stay(uorps.getStay().getID()));
				scan.setTimestamp(Timestamp.valueOf(LocalDateTime.now()));
				scan.setBatchnumber(chargeNumber);
				
				pdScan.create(scan);
			}
		}
		
		// 2. schimb status in carduri incarcate ca urmare
		pdCart.updateCartToAvailable(sr);
		
		// 3. stochez reasonCodeID si employeeID pentru respectiva sterilizationRun
		pdSterilizationRun.updateRejectionStatusReasonCodeAndEmployee(sr, rejectReasonCode, employeeID);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void resterilizeSR(long sr, String chargeNumber, long rejectReasonCode, long employeeID) throws ServerArchipelException
	{
		// verific daca exista modulul de Depozitare comenzi pentru a sti in ce stay mut pachetele daca e cazul 
		long stayConfirmSterilization = appServerCache.getStayID(3, 40, getSession().getLocale()); 
		if( systemSettingsAndModulesMgr.hasModule(ABSModules.ORSDEPOSIT) && !ABSStringUtils.isEmpty(getSession().getCurrentBusinessUnit().getDepositLocationNonSterile()) ) {
			stayConfirmSterilization = appServerCache.getStayID(3, 45, getSession().getLocale());
		}
		// 1. iau pachetele din UNIQUEORPACKSTERILE
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("STERILIZATIONRUN_ID", 1, Long.valueOf(sr), 9);
		List<UniqueORPackSterile> uniqueorpacksterile = pdUniqueORPackSterile.getCollection(sc);
		
		uniqueorpacksterile = pdUniqueORPackSterile.getCollection(sc);
		
		if( uniqueorpacksterile != null ) {
			for(int i=0; i<uniqueorpacksterile.size(); i++) {
				UniqueORPackSterile uorps = uniqueorpacksterile.get(i);
				// Packs and scans follow rejectSR, transaction type 631 included, but the run's
				// carts are not made available here; afterwards only the rejection data is stored.
				pdSterilizationRun.updatePackForSterilizationRun(uorps, stayConfirmSterilization, chargeNumber);
				
				Scan scan = new Scan();
				scan.setTransactionType(new TransactionType(631));
				scan.setReasonCode(new ReasonCode(rejectReasonCode));
				scan.setStay(new Stay(stayConfirmSterilization));
				scan.setPrevStay(new Stay(uorps.getStay().getID()));
				scan.setTimestamp(Timestamp.valueOf(LocalDateTime.now()));
				scan.setBatchnumber(chargeNumber);
				
				pdScan.create(scan);
			}
		}
		
		// 2. stochez reasonCodeID si employeeID pentru respectiva sterilizationRun
		pdSterilizationRun.updateRejectionStatusReasonCodeAndEmployee(sr, rejectReasonCode, employeeID);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void completeChargeSR(long sr) throws ServerArchipelException
	{
		// Same three steps as completeCharge, except that the run status is set through
		// updateStatusSRForRejection with 6.
		pdCart.updateCartToAvailable(sr);
		pdUniqueORPackSterile.updateStatusPacks(sr);
		pdSterilizationRun.updateStatusSRForRejection(sr, 6L);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public PrintQueue scanPacks(SterilizationRun sr, UniqueItemScanInfo uis) throws ServerArchipelException
	{
		// Start time handed to the extra-logging footer, which reports the elapsed time of this
		// scan.
		long startTimeWait = System.currentTimeMillis();
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd/MM/yyyy hh:mm:ss");
		
		boolean extraloggingScans = false;
		// A failure reading the extra-logging setting is treated as logging off, so it does not
		// block the scan.
		try {
			extraloggingScans = databaseSettingsCache.isScansExtraloggingEnabled();
		} catch (Exception ex) {
			extraloggingScans = false;
		}
		if( extraloggingScans ) {
			ExceptionHandlerServer.addToLog(ABSStringUtils.getHeaderForExtralogging(uis.getPrimaryID()));
		}		

		PrintQueue pq = null;
		int packLabelSetting = 0;
		// PACKLABELPRINTING falls back to 0 after logging an error; only the value 2 creates a
		// print queue entry further down.
		try {
			packLabelSetting	= systemSettingsAndModulesMgr.getIntSettingValue("PACKLABELPRINTING");
		} catch (Exception ex){
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			packLabelSetting = 0;
		}
		// One timestamp is shared by the status, stay, last-scan and scan dates, so every write of
		// this scan carries the same moment.
		Timestamp ts = Timestamp.valueOf(LocalDateTime.now());
		Date dateNow = Date.valueOf(LocalDate.now());
		
		// Read before any write: true when a sterile record already exists for this item, which
		// decides below between creating that record and reloading it.
		boolean packCompleted = pdUniqueORPackSterile.existUniqueORPackSterileForUniqueItem(uis.getId());

		// update UniqueORPack.TreatmentType
		if( extraloggingScans ) {
			ExceptionHandlerServer.addToLog("2. BEFORE UPDATE TREATMENT TYPE " + uis.getPrimaryID() + " TIME: " + LocalDateTime.now().format(formatter));
		}
		// The run's treatment type is written onto the pack before the item and cart checks run.
		pdUniqueORPack.updateTreatmentType(sr.getTreatmentType().getID(), uis.getId());
		if( extraloggingScans ) {
			ExceptionHandlerServer.addToLog("3. AFTER UPDATE TREATMENT TYPE " + uis.getPrimaryID() + " TIME: " + LocalDateTime.now().format(formatter));
		}
		
		// update UniqueItem
		UniqueItem uniqueItem = new UniqueItemPool(uis.getId());
		pdUniqueItem.load(uniqueItem);

		// The old status and stay move into the previous fields before the new ones are set.
		// Status becomes the OR status code "30", and the status change, stay change and last scan
		// dates all get the shared timestamp.
		uniqueItem.setPrevStatus(uniqueItem.getStatus());
		long statusID = appServerCache.getStatusID("OR", "30", getSession().getLocale());
		uniqueItem.setStatus(new Status(statusID));
		uniqueItem.setStatusChangeDate(ts);

		uniqueItem.setPrevStay(uniqueItem.getStay());
		// Stay 3/40 unless the deposit rule picks 3/45, as in the reject methods.
		long stayNr = appServerCache.getStayID(3, 40, getSession().getLocale());
		if( systemSettingsAndModulesMgr.hasModule(ABSModules.ORSDEPOSIT) && !ABSStringUtils.isEmpty(getSession().getCurrentBusinessUnit().getDepositLocationNonSterile()) ) {
			stayNr = appServerCache.getStayID(3, 45, getSession().getLocale());
		}
		uniqueItem.setStay(new Stay(stayNr));
		uniqueItem.setStayChangeDate(ts);
		uniqueItem.setLastScanDate(ts);
		// The item's batch number becomes the run's charge number; the item itself is written only
		// at the end of the method.
		uniqueItem.setBatchNumber(sr.getChargeNumber());

		// salveaza datele in UNIQUEORPACKSTERILE;
		Cart c = pdCart.getFirstCartForSterilizationRun(sr.getID());
		UniqueORPackSterile urps = new UniqueORPackSterile(uis.getId());
		// A new sterile record gets the run, its timestamp and employee, the cart and the item,
		// and is created. An existing record is loaded and given the run, timestamp and employee.
		if( !packCompleted ) {
			urps.setSterilizationRun(sr);
			urps.setSterilizationTimestamp(sr.getTimestamp());
			urps.setSterilizationEmployee(sr.getEmployee());
			urps.setCart(c);
			urps.setUniqueItem(new UniqueORPackSterile(uis.getId()));
			pdUniqueORPackSterile.create(urps);
		} else {
			pdUniqueORPackSterile.load(urps);
			urps.setSterilizationRun(sr);
			urps.setSterilizationTimestamp(sr.getTimestamp());
			urps.setSterilizationEmployee(sr.getEmployee());
		}
		
		// pun data de expirare pe pachet
		setUniqueItemExpirationDate(uniqueItem);
		
		// salvez UniqueORPackCart si verific daca exista de la scanarea incarcarii in pachet 
		UniqueORPackCart orPackCart = new UniqueORPackCart();
		orPackCart.setCart(c);
		orPackCart.setUniqueItem(uniqueItem);
	
		boolean packAlreadyOnCart = false;
		long cartID = -1;
		if( extraloggingScans ) {
			ExceptionHandlerServer.addToLog("4. BEFORE EXIST/CREATE AND LOAD CARTS " + uis.getPrimaryID() + " TIME: " + LocalDateTime.now().format(formatter));
		}
		// Two checks guard the cart link. If the item is already on this cart, the scan fails with
		// PackAllreadyScanned. If existUniqueORPackForUniqueItem returns a cart ID other than -1,
		// that cart is loaded and the scan fails after this block with its cart number. Only -1
		// lets the link be created.
		if( !pdUniqueORPackCart.existUniqueORPackCartForUniqueItem(uniqueItem.getID(), c.getID()) ) {  					// verfic ca pachetul sa nu fie deja pe card
			if( (cartID = pdUniqueORPackCart.existUniqueORPackForUniqueItem(uniqueItem.getID())) == -1 ) { 					// verific ca pachetul sa nu fie deja pe alt card
				pdUniqueORPackCart.create(orPackCart);
				if( extraloggingScans ) {
					ExceptionHandlerServer.addToLog("5. AFTER EXIST/CREATE AND LOAD CARTS " + uis.getPrimaryID() + " TIME: " + LocalDateTime.now().format(formatter));
				}
				
				if( extraloggingScans ) {
					ExceptionHandlerServer.addToLog("6. BEFORE GET CUST DIP FOR OR PACK " + uis.getPrimaryID() + " TIME: " + LocalDateTime.now().format(formatter));
				}
				// The first element, when present, is read as the pack's customer and becomes the
				// scan's customer link; an empty list leaves the link unset.
				ArrayList<PersistentObject> custDepDistribPoint = pdUniqueORPack.getCustDepDistribPointForUniqueORPack(uniqueItem.getID());
				
				Customer cust = custDepDistribPoint.isEmpty() ? null : (Customer) custDepDistribPoint.get(0);
				if( extraloggingScans ) {
					ExceptionHandlerServer.addToLog("7. AFTER GET CUST DIP FOR OR PACK " + uis.getPrimaryID() + " TIME: " + LocalDateTime.now().format(formatter));
				}

				// salvez Scan
				if( extraloggingScans ) {
					ExceptionHandlerServer.addToLog("8. BEFORE CREATE SCAN RECORD " + uis.getPrimaryID() + " TIME: " + LocalDateTime.now().format(formatter));
				}
				// The scan is built from the item with transaction type 630 after the item's
				// status and stay changed, so it records the new status and stay along with the
				// previous stay.
				Scan scan = uniqueItem.makeScan(getSession().toUserSession(), 630);
				scan.setBusinessUnit(getSession().getCurrentBusinessUnit());
				scan.setPrimaryID(uniqueItem.getPrimaryID());
				scan.setScanTimestamp(ts);
				// A distribution point link is set only for a positive ID.
				if( uniqueItem.getDistributionPointID() > 0 ) {
					scan.setDistributionPointLink(new DistributionPointLink(uniqueItem.getDistributionPointID()));
				}
				scan.setProductLink(new ProductLink(uniqueItem.getProduct().getID()));
				scan.setSizeDefinitionLink(new SizeDefinitionLink(uniqueItem.getSizeDefinition().getID()));
				scan.setStatus(uniqueItem.getStatus());
				scan.setStay(uniqueItem.getStay());
				scan.setScanStation(getSession().getWorkstationCode());
				// Week, year and day number come from today's date through ABSDateUtils.
				scan.setWeek(ABSDateUtils.getWeekNumber(dateNow));
				scan.setYear(ABSDateUtils.getYearNumber(dateNow));
				scan.setDayNo(ABSDateUtils.getABSDayOfWeek(dateNow));
				scan.setPrevStay(uniqueItem.getPrevStay());
				scan.setUniqueItemLink(new UniqueItemLink(uis.getId()));
				scan.setBatchnumber(sr.getChargeNumber());
				scan.setTreatmentType(sr.getTreatmentType());
				if( cust != null ) {
					scan.setCustomerLink(new CustomerLink(cust.getID()));
				}
				pdScan.create(scan);
				if( extraloggingScans ) {
					ExceptionHandlerServer.addToLog("9. AFTER CREATE SCAN RECORD " + uis.getPrimaryID() + " TIME: " + LocalDateTime.now().format(formatter));
				}
				// Loads the item's business unit with its plant before the label step.
				pdBusinessUnit.loadInfoAndPlant(uniqueItem.getBusinessUnit()); 
				if( packLabelSetting == 2 ) {
					if( extraloggingScans ) {
						ExceptionHandlerServer.addToLog("10. BEFORE CREATE PRINT QUEUE " + uis.getPrimaryID() + " TIME: " + LocalDateTime.now().format(formatter));
					}
					
					// salvez printerQueue
					if( extraloggingScans ) { ExceptionHandlerServer.addToLog("BEFORE getAssemblyLabelLayoutIDFromProductORPack " + uis.getPrimaryID() + " TIME: " + LocalDateTime.now().format(formatter)); }
					// The layout comes from the OR product, and the printer from that layout plus
					// the session workstation; without a configured printer no entry is made and
					// the method returns null.
					long layoutID = pdProductORPack.getAssemblyLabelLayoutIDFromProductORPack(uniqueItem.getProduct().getID());
					if( extraloggingScans ) { ExceptionHandlerServer.addToLog("AFTER getAssemblyLabelLayoutIDFromProductORPack " + uis.getPrimaryID() + " TIME: " + LocalDateTime.now().format(formatter)); }
					if( extraloggingScans ) { ExceptionHandlerServer.addToLog("BEFORE getConfiguredLabelPrinter " + uis.getPrimaryID() + " TIME: " + LocalDateTime.now().format(formatter)); }
					LabelPrinter lp = pdLabelPrinter.getConfiguredLabelPrinter(layoutID, getSession().getWorkstation().getID());
					if( extraloggingScans ) { ExceptionHandlerServer.addToLog("AFTER getConfiguredLabelPrinter " + uis.getPrimaryID() + " TIME: " + LocalDateTime.now().format(formatter)); }
					if( lp != null ) {
						pq = applicationAccessService.createPrinterQueueRecord(uniqueItem, 6, lp.getID(), layoutID, 1, null, -1, null, true, false);
					}	
					if( extraloggingScans ) {
						ExceptionHandlerServer.addToLog("11. AFTER CREATE PRINT QUEUE " + uis.getPrimaryID() + " TIME: " + LocalDateTime.now().format(formatter));
					}
				}
			} else {
				packAlreadyOnCart = true;
				c = new Cart(cartID);
				pdCart.loadInfo(c);
			}
		} else {
			throw new ServerArchipelException("PackAllreadyScanned");
		}
		
		// The other cart's number goes into the message; on this path the item is not stored.
		if (packAlreadyOnCart) {
			throw new ServerArchipelException("PackAllreadyScannedOnANotherCart", String.valueOf(c.getCartNumber()));
		}
		
		// registrez unique item
		pdUniqueItem.store(uniqueItem);
		
		if( extraloggingScans ) {
			ExceptionHandlerServer.addToLog(ABSStringUtils.getFooterForExtralogging(uis.getPrimaryID(), startTimeWait));
		}		
		
		// Null unless a print queue entry was created.
		return pq;
	}
	
	/**
	 * Salveaza o incarcare de sterilizare pe baza unui fisier de charge al sterilizatorului.
	 * 
	 * @param code - sterilizer code
	 * @param chargeNr - charge number
	 * @param processingCodes
	 * @param validated
	 * @param cooldownEndDate
	 */
	@AbsTransactional(doCommit = true)
	public void addSterilizationRunForChargeFile(String code, String chargeNr, String[] processingCodes, boolean validated, long cooldownEndDate) throws ServerArchipelException {
		// User name whose system user and employee are recorded on the run, and also as reject
		// employee for a rejected charge.
		String MMM_USER = "MMM";

		// daca exista SR NEW, atunci UPDATE
		// daca nu, atunci INSERT
		
		SterilizationRun sr = pdSterilizationRun.findSterilizationRunCleanRoomChargeForSterilizer(code);
		// A run found for the sterilizer code is reloaded before its fields are overwritten;
		// otherwise a new run is built. The run's ID decides between store and create at the end.
		if( sr == null ) {
			sr = new SterilizationRun();
		} else {
			pdSterilizationRun.loadInfo(sr); 
		}
		
		// OrsService reduces the processing codes to one treatment type code, which is then mapped
		// to a treatment type ID.
		String strCode = orsService.getTreatmentTypeForCode(processingCodes);
		long treatmentTypeID = pdTreatmentType.getTreatmentTypeForCode(strCode);
		Sterilizer s = null;
		try {
			s = pdSterilizer.getSterilizerByCode(code);
		} catch( NoDataFoundException ndfEx) {
			ExceptionHandlerServer.addToLogOnly(String.format("%s %s: No Sterilizer found for [sterilizerCode= %s] / [code.Line= %s]", ABSStringUtils.getCurrentDateTimeToString(), "No data found Exception Warning", code, Thread.currentThread().getStackTrace()[1]));
			throw ndfEx;			
		}

		// Details are loaded so the user's employee is available for the run.
		SysUserProfile mmmUser = pdSysUserProfile.findSysUser(MMM_USER); // incarcarea employee-ului din user
		pdSysUserProfile.loadDetails(mmmUser);
		Employee em = mmmUser.getEmployee();

		// The run takes the sterilizer's business unit.
		sr.setBusinessUnit(s.getBusinessUnit());

		sr.setEmployee(em); // employeeid
		sr.setTreatmentType(new TreatmentType(treatmentTypeID)); // treatmentTypeID
		sr.setSterilizer(s);
		sr.setSystemUserID(mmmUser.getID()); // systemuser

		sr.setChargeNumber(chargeNr);
		
		// A validated charge gets the cooldown end, given in milliseconds, as sterilization
		// timestamp and status 1. A rejected charge gets status 2, the same instant as reject
		// date, and the same employee as reject employee.
		if(validated) {
			sr.setSterilizationTimestamp(new Timestamp(cooldownEndDate));
			sr.setStatus(1);
		} else {
			sr.setStatus(2);
			sr.setRejectTimestamp(new Date(cooldownEndDate));
			sr.setRejectEmployee(em);

			/* selectie este pentru defaultRejectionCode*/
			SelectionCriteria sc = new SelectionCriteria();
			// Among reason codes flagged orpackreason Y, the last one whose code equals REJECT,
			// ignoring case, is chosen. Without such a code the first in the list is used, and an
			// empty list makes list.get(0) throw.
			sc.addCondition("orpackreason", 1, "Y", 9);
			List<ReasonCode> list = pdReasonCode.getCollection(sc);
			
			ReasonCode rejectionReasonCode = null;
			for (ReasonCode rc : list) {
		        if ("REJECT".equalsIgnoreCase(rc.getCode())) {
		        	rejectionReasonCode = rc;
		        }
		    }
		    if (rejectionReasonCode == null) { //no "REJECT" reasonCodeId, get first code Id
		    	rejectionReasonCode = list.get(0);
		    }
			sr.setRejectReasonCode(rejectionReasonCode);
		}
		
		// A positive ID means the run came from the lookup and is updated; otherwise it is
		// inserted.
		if (sr.getID() > 0) {
			pdSterilizationRun.store(sr);
		} else {
			pdSterilizationRun.create(sr);
		}
	}
	
	@Override
	@AbsTransactional(doCommit = true)
	public void updateCoolDownTime(long sterilizationRunID, int cooldownTime) throws ServerArchipelException
	{
		pdSterilizationRun.updateCoolDownTime(sterilizationRunID, cooldownTime);
	}

	@Override
	public ArrayList<Workstation> getWorkstationsForTCPListen() throws ServerArchipelException
	{
		return pdWorkstation.getWorkstationsForTCPListen();
	}
	
	@Override
	public ArrayList<Workstation> getWorkstationsForTCPListenForSterilizers() throws ServerArchipelException
	{
		return pdWorkstation.getWorkstationsForTCPListenForSterilizers();
	}
	
	@Override
	public SterilizationRun getSterilizationRunForDock(long cartID) throws ServerArchipelException
	{
		return pdSterilizationRun.getSterilizationRunForDock(cartID);
	}
	
	@Override
	public int getSRStatus(long sterilizationRunID) throws ServerArchipelException
	{
		return pdSterilizationRun.getSRStatus(sterilizationRunID);
	}
	
	@Override
	public SterilizationRun getSterilizationRunForSterilizerScan(String ipAddress, long port, long scannedCartID) throws ServerArchipelException
	{
		return pdSterilizationRun.getSterilizationRunForSterilizerScan(ipAddress, port, scannedCartID);
	}
	
	@Override
	@AbsTransactional(doCommit = true)
	public long createSterilizationRunWithCartsAttached(SterilizationRun sterilizationRun, ArrayList cartsToBeAdded) throws ServerArchipelException
	{
		// The run is inserted first so its new ID exists before carts are connected to it.
		sterilizationRun.setID(pdSterilizationRun.create(sterilizationRun));
		
		// With a null or empty list, nothing is connected and no cooldown time is written.
		if( cartsToBeAdded != null && !cartsToBeAdded.isEmpty()) {
			ArrayList<Long> cartsIDs = new ArrayList<Long>();
			for(int i=0; i<cartsToBeAdded.size(); i++) {
				cartsIDs.add(((Cart) cartsToBeAdded.get(i)).getID());
			}
			try {
				pdCart.connectCartToSterilizationRun(sterilizationRun.getID(), cartsIDs);
				// When no cooldown start time is set, the run's details are loaded and the
				// cooldown time is taken from its treatment type, or 0 without one.
				if( sterilizationRun.getCoolDownStartTime() == null ) {  // daca coolDownStartTime nu e setat, il setez pe baza treatment type-ului
					pdSterilizationRun.loadDetails(sterilizationRun);
					pdSterilizationRun.updateCoolDownTime(sterilizationRun.getID(), sterilizationRun.getTreatmentType() != null ? sterilizationRun.getTreatmentType().getCooldowntime() : 0);
				}
			}catch (Exception ex)
			{
				// A failure while connecting carts or setting the cooldown is passed to
				// ExceptionHandlerServer.handle; the run ID is returned afterwards if handle does
				// not throw.
				ExceptionHandlerServer.handle(ex);
			}	
		}
		return sterilizationRun.getID();
	}
	
	@Override
	public boolean isFMDefinedInPackContents(long packContentsID, long fmID) throws ServerArchipelException
	{
		return pdPackContents.isFMDefinedInPackContents(packContentsID, fmID);
	}
	
	@Override
	@AbsTransactional(doCommit = true)
	public UniqueItemsPerSterilizationRun storeIDCodePerSterilizationRun(String code, SterilizationRun sterilizationRun, Workstation workstation) throws ServerArchipelException
	{
		return pdUniqueItemsPerSterilizationRun.storeIDCodePerSterilizationRun(code, sterilizationRun, workstation);
	}
	
	@Override
	public int getQtyIDCodesPerSterilizationRun(SterilizationRun sterilizationRun, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException
	{
		return pdUniqueItemsPerSterilizationRun.getQtyIDCodesPerSterilizationRun(sterilizationRun, productID, sizeDefinitionID, finishingMethodID);
	}
	
	@Override
	@AbsTransactional(doCommit = true)
	/**
	 * Elimina o scanare a unui unique item pentru o incarcare al unui sterilizator
	 * 
	 * @param sterilizationRunID
	 * @param uniqueItemID
	 * @param productID
	 * @param sizeDefinitionID
	 * @param finishingMethodID
	 */
	public void disconnectUniqueItem(long sterilizationRunID, long uniqueItemID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException
	{
		pdUniqueItemsPerSterilizationRun.disconnectUniqueItem(sterilizationRunID, uniqueItemID, productID, sizeDefinitionID, finishingMethodID);
	}

	@Override
	@AbsTransactional(doCommit = true)
	/**
	 *	Scrie AssembleStartTimestamp (daca endAssemble e false) sau assembleEndTimestamp (daca endAssemble e true) asemblarii pachetului
	 */
	public void updateAssembleTimestamp(long uniqueItemID, boolean endAssemble) throws ServerArchipelException
	{
		pdUniqueORPack.updateAssembleTimestamp(uniqueItemID, endAssemble);
	}

	@Override
	@AbsTransactional(doCommit = true)
	/**
	 * Metoda executa update in baza de date pentru sterilizationrun id-ul vchargeNumber
	 * 
	 * @param srID
	 * @param chargeNumber
	 */
	public void updateChargeNumber(long srID, String chargeNumber) throws ServerArchipelException
	{
		pdSterilizationRun.updateChargeNumber(srID, chargeNumber);
	}

	@Override
	/**
	 *	Returneaza numarul de carduri care sunt conectate/incarcate la sterilizationRun
	 */
	public int getNumberOfCarts(long sterilizationRunID) throws ServerArchipelException
	{
		return pdSterilizationRun.getNumberOfCarts(sterilizationRunID);
	}

	@Override
	public boolean isCartStillAvailable(long cartID) throws ServerArchipelException {
		return pdCart.isCartStillAvailable(cartID);
	}

	@Override
	/**
	 * Returneaza o lista cu carduri pentru combo box, conform criteriilor de selectie
	 * 
	 * @param sc 
	 */
	public List<Cart> getCollectionForCartComboBox(SelectionCriteria sc) throws ServerArchipelException
	{
		return pdCart.getCollectionForComboBox(sc);
	}
	
	@Override
	public List<Cart> getCollectionForCartComboBoxModifyBatch(SelectionCriteria sc, long batchId) throws ServerArchipelException
	{
		return pdCart.getCollectionForComboBoxModifyBatch(sc, batchId);
	}

	@Override
	/**
	 *	Returneaza continutul ballei data ca parametru
	 */
	public List<DTOCleanroomBatchContent> getCleanroomBatchContent(long cleanroomBatchID) throws ServerArchipelException
	{
		return orsService.getCleanroomBatchContent(cleanroomBatchID);
	}
	
	@Override
	public DTOCleanroomBatchDetails getCleanroomBatchScannedContent(long cleanroomBatchID, long outscannedIn, long productID) throws ServerArchipelException
	{
		return pdCleanroomBatchContent.getCleanroomBatchScannedDetails(cleanroomBatchID, outscannedIn, productID);
	}
	
	/* Cleanroom Batch Control */
	@Override
	/**
	 *	Returneaza piese si greutate pentru o balla data ca parametru plus culoarea greutatii, daca exista
	 */
	public DTODouble getPiecesAndWeight(long cleanroomBatchID, long machineID) throws ServerArchipelException
	{
		DTODouble dto = null;
		// The false flag passes through to the data layer. number2 holds the weight, and the name
		// field gets the color only for a weight of zero or more with a positive machine ID.
		dto = pdCleanroomBatch.getPiecesAndWeight(cleanroomBatchID, false);
		if (dto.getNumber2() >= 0 && machineID > 0) {
			dto.setName(pdMachineCompartmentLimit.getColorForWeight(machineID, dto.getNumber2()));
		}
		return dto;
	}
	
	@Override
	/**
	 *	Cantitate maxima, greutate maxima, greutate curenta si culoarea greutatii
	 */
	public DTODouble getMaxAndCurrentWeight(long cleanroomBatchID, long mchnCompartmentID) throws ServerArchipelException
	{
		DTODouble dto = null;
		// The fields are rearranged: ID takes the piece count, number is overwritten by the
		// compartment's maximum load, number2 keeps the weight and name the color. For example, 40
		// pieces, weight 12.5 and max load 60 come back as ID 40, number 60, number2 12.5.
		dto = pdCleanroomBatch.getPiecesAndWeight(cleanroomBatchID, false);
	     
		if (dto.getNumber2() >= 0 && mchnCompartmentID > 0) {
			dto.setName(pdMachineCompartmentLimit.getColorForWeight(mchnCompartmentID, dto.getNumber2()));
		}
	    dto.setID(dto.getNumber());
	    dto.setNumber(pdMachineCompartment.getMaxLoad(mchnCompartmentID));
		return dto;
		
	}
	
	@Override
	/**
	 *	Returneaza cantitatea maxima corespunzatoare spatiului masinii
	 */
	public int getMaxLoadForMachineCompartment(long mchnCompartmentID) throws ServerArchipelException {
		return pdMachineCompartment.getMaxLoad(mchnCompartmentID);
	}
	
	@Override
	/**
	 *	Returneaza culoarea corespunzatoare greutatii data ca parametru masinii cu id-ul dat
	 */
	public String getColorFromMachineCompartmentLimit(long mchnCompartmentID, double weight) throws ServerArchipelException
	{
		return pdMachineCompartmentLimit.getColorForWeight(mchnCompartmentID, weight);
	}
	/* END Cleanroom Batch Control */
	
	@Override
	/**
	 *	Returneza lista pentru tabela din formularul Cleanroom Batch Control
	 */
	public List<DTOCleanroomBatch> getCollectionForCleanroomBatchControl(SelectionCriteria sc) throws ServerArchipelException
	{
		return orsService.getCollectionForCleanroomBatchControl(sc);
	}

	@Override
	public List<DTOCleanroomBatchDetails> getCleanroomBatchViewDetails(long cleanroomBatchID, long outscannedOut) throws ServerArchipelException
	{
		return pdCleanroomBatchContent.getCleanroomBatchDetails(cleanroomBatchID, outscannedOut);
	}

	@Override
	public String getCustomerContainerForCleanroombatch(long outscannedOut, long distributionPointID) throws ServerArchipelException
	{
		return pdCleanroomBatch.getCustomerContainerForCleanroombatch(outscannedOut, distributionPointID);
	}

	@Override
	public String getCustomerContainerForOutscan(UniqueItemScanInfo uisi, long internalBatch) throws ServerArchipelException 
	{
		return orsService.getCustomerContainerForOutscan(uisi, internalBatch, uisi.getCustomerNumber());
	}

	@Override
	/**
	 * Verifica daca sunt indeplinite conditiile pentru a putea scana/sterge produsul (Pack or NonUnique) din balla
	 * 
	 * @param uisi
	 * @param cbID
	 * @param ssUnexpAllowanceCRBOutScan
	 * @return
	 * @throws ServerArchipelException
	 */
	public boolean validateScanInGarmentInCRBC(UniqueItemScanInfo uisi, long cbID, int ssUnexpAllowanceCRBOutScan) throws ServerArchipelException
	{
		return pdCleanroomBatch.validateScanInGarmentInCRBC(uisi, cbID, ssUnexpAllowanceCRBOutScan);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public void updateCleanroomBatch(DTOCleanroomBatch dtoCleanroomBatch) throws ServerArchipelException
	{
		// Disconnects by batch (cart ID -1) before connecting the DTO's internal batch cart, then
		// stores the batch fields.
		pdCart.disconnectCartFromCleanroombatch(-1, dtoCleanroomBatch.getID());
		pdCart.connectCartToCleanroombatch(dtoCleanroomBatch.getID(), dtoCleanroomBatch.getInternalBatchCardID());
		pdCleanroomBatch.updateCleanroomBatch(dtoCleanroomBatch);
	}

	@AbsTransactional(doCommit = true)
	@Override
	/**
	 * Deconecteaza cardul pentru cleanroombatch
	 * 
	 * @param cleanroombatchID
	 * @param cartID
	 * @return
	 * @throws ServerArchipelException
	 */
	public boolean disconnectCartFromCleanroomBatch(long cleanroombatchID, long cartID) throws ServerArchipelException
	{
		// Disconnects by cart ID alone, with -1 as batch ID, and returns the data layer's result.
		return pdCart.disconnectCartFromCleanroombatch(cartID, -1);
	}

	@AbsTransactional(doCommit = true)
	@Override
	/**
	 *	Creaza balla si conecteaza cardul intern, daca exista
	 *  Returneaza id-ul ballei create
	 */
	public long addCleanroomBatch(CleanroomBatch cb) throws ServerArchipelException 
	{
		long ret = -1;
		
		ret = pdCleanroomBatch.create(cb);
		// The internal cart is connected only when one is set on the batch; the value returned is
		// the create result.
		if( cb.getInternalCart() != null ) {
			pdCart.connectCartToCleanroombatch(cb.getID(), cb.getInternalCart().getID());
		}
		
		return ret;
	}

	@AbsTransactional(doCommit = true)
	@Override
	/**
	 * Salveaza balla, deconecteaza cardul si il conecteaza pe cel nou daca s-a schimbat
	 * 
	 * @param cb
	 * @param cartChanged
	 * @throws ServerArchipelException
	 */
	public void storeCleanroomBatch(CleanroomBatch cb, boolean cartChanged) throws ServerArchipelException
	{
		// On a cart change, the batch's cart link is removed by batch ID and the internal cart
		// connected, so the internal cart must be set, since its ID is read directly. Without a
		// change, only the batch is stored.
		if( cartChanged ) {
			pdCart.disconnectCartFromCleanroombatch(-1, cb.getID());
			pdCart.connectCartToCleanroombatch(cb.getID(), cb.getInternalCart().getID());
		} 
		pdCleanroomBatch.store(cb);
	}

	@AbsTransactional(doCommit = true)
	@Override
	/**
	 * Deconecteaza cardul alocat ca bon interior si actualizeaza balla tiparita
	 * 
	 * @param cb
	 * @throws ServerArchipelException
	 */
	public void updatePrintedCleanroomBatch(CleanroomBatch cb) throws ServerArchipelException
	{
		// The internal cart must be set, since both its ID and the batch ID go to the disconnect
		// call.
		pdCart.disconnectCartFromCleanroombatch(cb.getInternalCart().getID(), cb.getID());
		pdCleanroomBatch.updatePrintedCleanroomBatch(cb);
	}

	@Override
	public CleanroomBatch.CustomerValidation validateCustomerForCleanroomBatch(long customerID, long departmentID, long distributionPointID, long cleanroomBatchID, int ownBatchLevelCleanroomBatch) throws ServerArchipelException 
	{
		CleanroomBatch.CustomerValidation ret = CleanroomBatch.CustomerValidation.NO_ERROR;
		// Checks run in order: market segment, then the customer's own owner batch level, then the
		// batch level; the first failure decides the result.
		boolean validateMarketSegment = pdCleanroomBatch.validateMarketSegment(customerID, cleanroomBatchID);
		if (!validateMarketSegment) {
			//show errorFOR_MARKET_SEGMENT;
			ret = CleanroomBatch.CustomerValidation.ERROR_FOR_MARKET_SEGMENT;
		} else {
			//verificare ownBatchLevel
			
			int ownBatchLevelForCleanroomBatchID = ownBatchLevelCleanroomBatch;
			boolean isValid = false;
			
			// -1 means the caller did not supply the batch's level, so it is read from the batch.
			if(ownBatchLevelCleanroomBatch == -1) {
				ownBatchLevelForCleanroomBatchID = pdCleanroomBatch.getOwnBatchLevelForCleanroomBatchID(cleanroomBatchID);
			}
			
			int ownBatchLevel = pdCustomer.getOwnBatchLevelForCustomerID(customerID); //Owner Batch Level
			//1.daca ownBatchLevel egal customer si exista alti customeri legati de balla atunci nu punem produsele
			isValid = ownBatchLevel != 2 || !pdCleanroomBatch.areOtherCustomersLinkedToCleanroom(cleanroomBatchID, customerID);
			if (!isValid) {
				return CleanroomBatch.CustomerValidation.ERROR_BATCH_SELECTED_CUSTOMER_RESTRICTIVE_RULE;
			}
			
			// A batch at level 3 with no department given, or at level 4 with no distribution
			// point given, passes without the database check.
			if( (departmentID == -1 && ownBatchLevelForCleanroomBatchID == 3) || (distributionPointID == -1 && ownBatchLevelForCleanroomBatchID == 4) ) {
				isValid = true;
			}else {
				isValid = pdCleanroomBatch.validateOwnBatchLevelCustomer(ownBatchLevelForCleanroomBatchID, customerID, departmentID, distributionPointID, cleanroomBatchID);
			}
			
			if (!isValid) {
				//show error ownBatchLevel
				CleanroomBatch.CustomerValidation error = ret;
				// Levels 1 to 4 map to the debtor, customer, department and consumption point
				// errors; a failed check at any other level returns NO_ERROR through ret.
				switch(ownBatchLevelForCleanroomBatchID) {
					case 1:
						error = CleanroomBatch.CustomerValidation.ERROR_BATCH_DEDICATED_TO_ANOTHER_DEBTOR;
						break;
					
					case 2:
						error = CleanroomBatch.CustomerValidation.ERROR_BATCH_DEDICATED_TO_ANOTHER_CUSTOMER;
						break;
					
					case 3:
						error = CleanroomBatch.CustomerValidation.ERROR_BATCH_DEDICATED_TO_ANOTHER_DEPARTMENT;
						break;
					
					case 4:
						error = CleanroomBatch.CustomerValidation.ERROR_BATCH_DEDICATED_TO_ANOTHER_CONSUMPTION_POINT;
						break;		
				}
				return error;
			}
		}
		return ret;
	}

	@AbsTransactional(doCommit = true)
	@Override
	/**
	 * Trimite un mail pentru confirm orpack pentru web portal
	 * 
	 * @param webusr
	 * @param customer
	 * @param ouorp
	 * @throws ServerArchipelException
	 */
	public void sendMailToConfirmORPackForWeb(WEBUser webusr, Customer customer, ArrayList<OrderedUsedORPack> ouorp) throws ServerArchipelException
	{
		// daca e activ serverul de mesaje trimit cu acesta
		if( Main.getBean(MessageService.class).useMessageAgent(21, customer.getDefaultBU().getID()) ) {
			messageWebPortalService.fillMessageDetailsForORPacks(webusr, customer, ouorp);
		} else {
			orsService.sendMailToConfirmORPackForWeb(webusr, customer, ouorp);
		}
	}

	@Override
	public boolean isWashingProcesAlternative(String washing, String mainWashingProcesCode) throws ServerArchipelException
	{
		return pdCleanroomBatch.validateWashingProcess(washing, mainWashingProcesCode);
	}

	@AbsTransactional(doCommit = true)
	@Override
	/**
	 * Avanseaza status-ul la balla definitiva
	 * 
	 * @param cleanroomBatchIDList
	 * @param batchStatusID
	 * @param executedOperation
	 * @throws ServerArchipelException
	 */
	public void updateCleanroomBatchToNextStatus(List<Long> cleanroomBatchIDList, int batchStatusID, int executedOperation) throws ServerArchipelException
	{
		orsService.updateCleanroomBatchToNextStatus(cleanroomBatchIDList, batchStatusID, executedOperation);
	}

	@Override
	public boolean existsPickUpContainersForThisDateAndCustomer(long dateOfCollectionLong, long customerID) throws ServerArchipelException
	{
		return pdRouteControl.existsPickUpContainersForThisDateAndCustomer(ABSDateUtils.fromLongToDate(dateOfCollectionLong), customerID);
	}

	@AbsTransactional(doCommit = true)
	@Override
	/**
	 * Readuce status-ul ballei la statusul anterior
	 * 
	 * @param cleanroomBatchIDList
	 * @param batchStatusID
	 * @param executedOperation
	 * @throws ServerArchipelException
	 */
	public void updateCleanroomBatchToPreviousStatus(List<Long> cleanroomBatchIDList, int batchStatusID, int executedOperation) throws ServerArchipelException
	{
		orsService.updateCleanroomBatchToPreviousStatus(cleanroomBatchIDList, batchStatusID, executedOperation);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public void updateRepairBatch(long cleanroombatchID, boolean checked) throws ServerArchipelException
	{
		pdCleanroomBatch.updateRepairBatch(cleanroombatchID, checked);
	}

	@Override
	public boolean validateWashingProcessForBatchItems(long cleanroombatchID, long dtoCleanroombatchWashingProcess) throws ServerArchipelException
	{
		return pdCleanroomBatch.validateWashingProcessForBatchItems(cleanroombatchID, dtoCleanroombatchWashingProcess);
	}

	@Override
	public long isItemScannedInOtherBatch(long outscannedIn, long cleanroomBatchID) throws ServerArchipelException {
		return pdCleanroomBatch.isItemOutscanedInOtherBatch(outscannedIn, cleanroomBatchID);
	}

	@Override
	public List<CleanroomBatch.ItemValidation> validateOutscannedItemInCleanroomBatch (UniqueItemScanInfo uisi,
			CleanroomBatch cleanroombatch, boolean validateWashingProcess, long productAlternativeID,
			long sizeDefinitionID, boolean validateMarketSegment, int ssUnexpAllowanceCRBOutScan) {

		List<CleanroomBatch.ItemValidation> result = new ArrayList<CleanroomBatch.ItemValidation>();
		// Any exception is logged and ERROR is appended to the empty list, so the caller gets a
		// single ERROR entry instead of an exception.
		try {
			result = orsService.validateOutscannedItemInCleanroomBatch(uisi, cleanroombatch, validateWashingProcess, productAlternativeID, sizeDefinitionID, validateMarketSegment, ssUnexpAllowanceCRBOutScan); 
		} catch (Exception ex ) {	
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			result.add(CleanroomBatch.ItemValidation.ERROR);
		}

		return result;
	}

	@Override
	public int getCleanroomBatchStatus(long cleanroombatchID) throws ServerArchipelException {
		// Reads the status column directly; 0 is the fallback passed to toInt.
		return ABSNumberUtils.toInt(pdCleanroomBatch.selectOneColumnGeneric("select CB.BATCHSTATUS from CLEANROOMBATCH CB where CB.CLEANROOMBATCH_ID = " + cleanroombatchID), 0);
	}

	@Override
	public List<DTOCleanroomBatchDetails> getCleanroomBatchViewContents(long cleanroombatchID, boolean clean) throws ServerArchipelException {
		return pdCleanroomBatchContent.getCleanroomBatchViewContents(cleanroombatchID, clean);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public void deleteCleanroomBatchContent(List<DTOCleanroomBatchDetails> cleanroomBatchContentSelected) throws ServerArchipelException {
		orsService.deleteCleanroomBatchContent(cleanroomBatchContentSelected);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public void updateStatusForCleanroomBatch(long cleanroombatchID) throws ServerArchipelException {
		CleanroomBatch cleanroomBatch = new CleanroomBatch(cleanroombatchID);
		// Writes batch status 8 directly instead of going through
		// updateCleanroomBatchToNextStatus.
		cleanroomBatch.setBatchStatus(8);
		pdCleanroomBatch.changeCleanroomBatchStatus(cleanroomBatch);
	}

	/* Count Amounts Per Product processing */
	@Override
	public List<CleanroomBatchCountContent> getCleanroomBatchCountContents(long outscannedOut) throws ServerArchipelException {
		return pdCleanroomBatchCountContent.getCleanroomBatchCountContents(outscannedOut);
	}
	
	@AbsTransactional(doCommit = true)
	@Override
	public void deleteCleanroomBatchCountContent(List<CleanroomBatchCountContent> cleanroomBatchCountContentSelected) throws ServerArchipelException {
		orsService.deleteCleanroomBatchCountContent(cleanroomBatchCountContentSelected, true);
	}
	
	@AbsTransactional(doCommit = true)
	@Override
	public void modifyCleanroomBatchCountContent(CleanroomBatchCountContent cbcc) throws ServerArchipelException {
		orsService.modifyCleanroomBatchCountContent(cbcc);
	}
	
	@AbsTransactional(doCommit = true)
	@Override
	public void updateBatchWhenReopen(long cleanroomBatchID) throws ServerArchipelException {
		pdCleanroomBatch.updateBatchWhenReopen(cleanroomBatchID);
	}
	
	@AbsTransactional(doCommit = true)
	@Override
	public void updateDeliveryDateForCleanroomBatchCustomer(CleanroomBatchCustomer dcbc) throws ServerArchipelException {
		orsService.updateDeliveryDateForCleanroomBatchCustomer(dcbc);
	}
	/* END Count Amounts Per Product processing */

	@Override
	public int getQuantityForSoilCountLine(long outScannedOut, SoilCountLine soilLine, String customerContainer) throws ServerArchipelException {
		return pdCleanroomBatchCountContent.getQuantityForSoilCountLine(outScannedOut, soilLine, customerContainer);
	}

	@Override
	public List<DTOCleanroomBatch> getCollectionForCleanroomBatchPacking(SelectionCriteria sc) throws ServerArchipelException {
		return pdCleanroomBatch.getCollectionForCleanroomBatchPacking(sc);
	}

	@Override
	public List<TreatmentType> getTreatmentTypesForSterilizer(Sterilizer sterilizer) throws ServerArchipelException {
		return pdTreatmentType.getTreatmentTypesForSterilizer (sterilizer);
	}

	@Override
	public SterilizationRun findSterilizationRunForCleanroomBatchOrItem(long treatmentTypeId,
			DTOCleanroomBatchDetails dto, boolean specified) throws ServerArchipelException {
		return orsService.findSterilizationRunForCleanroomBatchOrItem(treatmentTypeId, dto, specified);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public void createSterilizationRunAndUpdateCleanRoomBatch(SterilizationRun sterilizationRun, DTOCleanroomBatchDetails dto, long batchId) throws ServerArchipelException { 
		orsService.createSterilizationRunAndUpdateCleanRoomBatch(sterilizationRun, dto, batchId);
	}
	
	@AbsTransactional(doCommit = true)
	@Override
	public void updateSterilizationRunAndUpdateCleanRoomBatch(SterilizationRun sterilizationRun, DTOCleanroomBatchDetails dto, long batchId) throws ServerArchipelException
	{
		orsService.addSterilizationRunForCleanRoomBatchProduct(sterilizationRun.getID(), dto, batchId);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public void updateAfterBatchRejection(CleanroomBatch cb, long employeeId) throws ServerArchipelException {
		orsService.rejectAndUpdateCleanroomBatch(cb, employeeId);
	}	

	@AbsTransactional(doCommit = true)
	@Override
	public void updateSterilizationRunAndCountForAutocomplete(SterilizationRun sr, List<DTOCleanroomBatchDetails> completeDelivery, long cbID, List<DTOCleanroomBatchDetails> partialDelivery) throws ServerArchipelException {
		// Three steps: sterilization for fully delivered details, clean counts for the partial
		// ones with the run ID and the true flag, then batch status 8 written to the BATCHSTATUS
		// column.
		orsService.addSterilizationForAutocomplete(sr, completeDelivery, cbID);
		pdCleanroomBatchContent.updateCleanCountsForCleanroomBatch(cbID, partialDelivery, true, sr.getID());
		
		pdCleanroomBatch.updateColumn("CLEANROOMBATCH", "CLEANROOMBATCH_ID", Long.valueOf(cbID), "BATCHSTATUS", Integer.valueOf(8), 1);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public void updateCleanCountForCleanroomBatchDetails(long srID, DTOCleanroomBatchDetails dto, long batchId)throws ServerArchipelException {
		// A single detail is wrapped in a list and passed with false as flag and the given run ID.
		pdCleanroomBatchContent.updateCleanCountsForCleanroomBatch(batchId, Collections.singletonList(dto), false, srID);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public void updateCleanCountDeliveryForAutocomplete(long batchId, List<DTOCleanroomBatchDetails> dto) throws ServerArchipelException {
		// Same count update as the autocomplete path but with no run (-1), followed by batch
		// status 8.
		pdCleanroomBatchContent.updateCleanCountsForCleanroomBatch(batchId, dto,true, -1);
		pdCleanroomBatch.updateColumn("CLEANROOMBATCH", "CLEANROOMBATCH_ID", Long.valueOf(batchId), "BATCHSTATUS", Integer.valueOf(8), 1);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public void updateBatchStatusToCompleted(long cleanroomBatchID) throws ServerArchipelException
	{
		// Wraps the one ID in a list for the list-based status update.
		List<Long> cleanroomBatchIDList = new ArrayList<Long>();
		cleanroomBatchIDList.add(Long.valueOf(cleanroomBatchID));
		pdCleanroomBatch.updateCleanroomBatchStatusToCompleted(cleanroomBatchIDList );
	}
	
	@AbsTransactional(doCommit = true)
	@Override 
	public void closeCleanroomBatch (CleanroomBatch cb, int batchToClose) throws ServerArchipelException {
		orsService.closeCleanroomBatch(cb, batchToClose);
	}
	
	@Override
	public List<DistributionPoint> getDistributionPointsForBatch(long outscannedOut) throws ServerArchipelException {
		return pdCleanroomBatchCustomer.getDistributionPointsForBatch(outscannedOut);
	}
	
	@Override
	public int getNextBoxLabelNumber(long distributionPointID) throws ServerArchipelException {
		return pdCleanroomBatchPKBox.getNextBoxLabelNumber(distributionPointID);
	}
	
	@Override
	public List<CleanroomBatchPKBoxQty> getProductsForBoxLabel(long distributionPointID, long cleanroomBatchId, int boxNumber, boolean showUsedDPproducts) throws ServerArchipelException {
		return pdCleanroomBatchPKBox.getProductsForBoxLabel(distributionPointID, cleanroomBatchId, boxNumber, showUsedDPproducts);
	}
	
	@Override
	@AbsTransactional(doCommit = true)
	public long createOrUpdateBoxLabel(List<CleanroomBatchPKBoxQty> selectedProductsList) throws ServerArchipelException {
		return orsService.createOrUpdateBoxLabel(selectedProductsList);
	}
	
	@Override
	public DTOCleanroomBatchContent getBatchInfoForBoxNumber(long internalBatchID, int boxNumber) throws ServerArchipelException {
		return pdCleanroomBatchCustomer.getBatchInfoForBoxNumber(internalBatchID, boxNumber);
	}
	
	@Override
	public List<DTOCleanroomBatchDetails> getCleanroomBatchViewSummary(long cleanroomBatchId) throws ServerArchipelException{
		return pdCleanroomBatchContent.getCleanroomBatchSummary(cleanroomBatchId);
	}

	/* DEPOSIT ORPACKS*/
	@Override
	public List<String> getDepositInSterileOrNonSterile(long intBusinessUnit, boolean sterile) throws ServerArchipelException {
		return pdBusinessUnit.getDepositInSterileOrNonSterile(intBusinessUnit, sterile);
	}
	
	@Override
	/**
	 * Business Units for OR
	 */
	public List<BusinessUnit> getAllBUORDeliverToBU(long intOrBusinessUnit) throws ServerArchipelException {
		return pdBusinessUnit.getAllBUORDeliverToBU(intOrBusinessUnit);
	}
	
	@Override
	/**
	 * Business Units from OR
	 */
	public List<BusinessUnit> getAllBUORProducingForBU(long deliveryBusinessUnit) throws ServerArchipelException {
		return pdBusinessUnit.getAllBUORProducingForBU(deliveryBusinessUnit);
	}
	
	@Override
	public int existsORPackOnProducingDepositLocation(long intbuID, String sterileLocation, String nonsterilelocation) throws ServerArchipelException {
		return orsService.existsORPackOnProducingDepositLocation(intbuID, sterileLocation, nonsterilelocation);
	}
	
	@Override
	public boolean existsORPackOnDeliveryDepositLocation(long intBusinessUnitID, long deliveryBusinessUnitID, String oldValue, int packLocationType) throws ServerArchipelException {
		return pdUniqueORPack.existsORPackOnDeliveryDepositLocation(intBusinessUnitID, deliveryBusinessUnitID, oldValue, packLocationType);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void updateDeliveryDepositLocationForORPack(long intBusinessUnitID, long deliveryBusinessUnitID, String oldTentativeLocation, String newTentativeLocation, int tentativeLocationType)
		throws ServerArchipelException {
		pdUniqueORPack.updateDeliveryDepositLocationForORPack(intBusinessUnitID, deliveryBusinessUnitID, oldTentativeLocation, newTentativeLocation, tentativeLocationType);
	}
	
	@Override
	public ORDeliverBusinessUnit getORDeliveryBU(long intBUID, long deliveryBUID) throws ServerArchipelException {
		return pdBusinessUnit.getORDeliverBU(intBUID, deliveryBUID);
	}
	
	@Override
	public ArrayList<DTODepositORPacks> getDepositORPacks(SelectionCriteria sc) throws ServerArchipelException {
		return pdUniqueORPack.getDepositORPacks(sc);
	}

	@Override
	public ArrayList<DTODepositORPackContents> getDepositORPackDetails(SelectionCriteria sc, long intBUID, long deliveryBUID, long patternID, long statusID, long stayID) throws ServerArchipelException {
		return pdUniqueORPack.getDepositORPackDetails(sc, intBUID, deliveryBUID, patternID, statusID, stayID);
	}
	/* END DEPOSIT ORPACKS*/

	@Override
	public long getSterilizationDateIfRequired(long outscanedOut, long distributionPointID) throws ServerArchipelException {
		// The data layer's date is converted to a long for the caller.
		return ABSDateUtils.fromDateToLong(pdCleanroomBatchCustomer.getSterilizationDateIfRequired(outscanedOut, distributionPointID));
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void updateSterilizationDateForBatch(CallbackObject co, long newSterilizationDate, long cleanroomBatchID) throws ServerArchipelException {
		orsService.updateSterilizationDateForBatch(co, newSterilizationDate, cleanroomBatchID);
	}

	@Override
	public boolean isSterilizationDateRequired(List<SoilLine> pickUpLines, long customerID) throws ServerArchipelException {
		return orsService.isSterilizationDateRequired(pickUpLines, customerID);
	}

	@Override
	public boolean existItemsInBatchWithSterilizationDate(long cleanroomBatchID) throws ServerArchipelException {
		return pdCleanroomBatch.existItemsInBatchWithSterilizationDate(cleanroomBatchID);
	}

	@Override
	public String getCustomerContainerForOutscanPool(UniqueItemScanInfo uisi, long cbID, long customerID) throws ServerArchipelException
	{
		return orsService.getCustomerContainerForOutscan(uisi, cbID, customerID);
	}

	@Override
	public long getMaxSoilCountDateForCleanRoomBatch (long intCompanyBU, long deliveryPointID) throws ServerArchipelException {
		Date rDate = pdCleanroomBatch.getMaxSoilCountDateForCleanRoomBatch(intCompanyBU, deliveryPointID);

		// -1 is returned when no soil count date is found.
		if( rDate != null ) {
			return ABSDateUtils.fromDateToLong(rDate);
		}

		return -1;
	}

	@Override
	public SterilizationRun findSterilizationRunForChargeNumberAndBU(long SRBusinessUnit, String chargeNumber) throws ServerArchipelException
	{
		return pdSterilizationRun.findSterilizationRunForChargeNumberAndBU(SRBusinessUnit, chargeNumber);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public void addSterilizationRunForCleanRoomBatch(long sterilizationID, DTOCleanroomBatchDetails dto, long clrBatchID) throws ServerArchipelException
	{
		orsService.addSterilizationRunForCleanRoomBatch(sterilizationID, dto, clrBatchID);
	}

	@Override
	public List<DTOCleanroomBatchPerCustomer> getCollectionPerCustomerForCleanroomBatchPacking(SelectionCriteria sc) throws ServerArchipelException
	{
		// The helper bean is given this class's pdCleanroomBatch to query with.
		CleanroomBatchPDHelper helper = Main.getBean(CleanroomBatchPDHelper.class);
		return helper.getCollectionPerCustomerForCleanroomBatchPacking(sc, pdCleanroomBatch);
	}

	@Override
	public List<DTONumber> getCleanroomBatchPerCustomerForCleanroomBatchPacking(DTOCleanroomBatchPerCustomer dto) throws ServerArchipelException
	{
		CleanroomBatchPDHelper helper = Main.getBean(CleanroomBatchPDHelper.class);
		return helper.getCleanroomBatchPerCustomerForCleanroomBatchPacking(dto);
	}

	@Override
	public List<FlexibleStorageLocation> getAllFSLCollectionForDistribPoint(long distribPointID) throws ServerArchipelException
	{
		return pdFlexibleStorageLocation.getCollectionForDistribPoint(distribPointID);
	}

	@Override
	public boolean hasFlexibleStorageLocationForDistribPoint(long distribPointID) throws ServerArchipelException
	{
		// Requires both the FLEXIBLESTORAGE module and a location for the distribution point; with
		// the module off, the query is skipped.
		return systemSettingsAndModulesMgr.hasModule(ABSModules.FLEXIBLESTORAGE) && pdFlexibleStorageLocation.existsFSLForDistribPointAndPlantDep(distribPointID);
	}

	@Override
	public boolean existsFlexStorageLocationForPlantDep() throws ServerArchipelException
	{
		// The session's current plant department limits the check.
		return pdFlexibleStorageLocation.existsFlexStorageLocationForPlantDep(getSession().getCurrentPlantDepartmentID());
	}

	@Override
	public FlexibleStorageLocation getFlexibleLocationForUniqueID(String uniqueID) throws ServerArchipelException
	{
		return orsService.getFlexibleLocationForUniqueID(uniqueID);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public void removeAll(List<FlexibleStorageLocation> flexStorageLocList) throws ServerArchipelException
	{
		orsService.removeFlexibleStorages(flexStorageLocList);
	}

	@Override
	public List<FlexibleStorageLocation> getFlexibleStorageForCleanroomBatch(long cleanroombatchID) throws ServerArchipelException
	{
		// Filtered by the session's current plant department as well as by the batch.
		return pdFlexibleStorageLocation.getFlexibleStorageForCleanroomBatch(cleanroombatchID,
				getSession().getCurrentPlantDepartmentID());
	}

	@Override
	public List<FlexibleStorageCleanroomBatch> getFlexibleStorageCleanroomBatch(long id) throws ServerArchipelException
	{
		return pdFlexibleStorageLocation.getFlexibleStorageCleanroomBatch(id,
				getSession().getCurrentPlantDepartmentID());
	}

	@Override
	public List<FlexibleStorageLocation> getFlexibleStorageLocationForDistribPointAndPlantDep(
		long currentlyEditedDistribPointID) throws ServerArchipelException
	{
		return pdFlexibleStorageLocation.getFSLForDistribPointAndPlantDep(currentlyEditedDistribPointID);
	}

	@Override
	public int getOwnBatchLevelForCleanroomBatchID(long cleanroomBatchID) throws ServerArchipelException
	{
		return pdCleanroomBatch.getOwnBatchLevelForCleanroomBatchID(cleanroomBatchID);
	}

	@Override
	/**
	 * Calculeaza data de expirare
	 * 
	 * @param ui
	 * @throws ServerArchipelException
	 */
	public void setUniqueItemExpirationDate(UniqueItem ui) throws ServerArchipelException
	{
		ProductORPack product = null;
		// Stock expiration is stored on the pack record that shares the item's ID. The item's own
		// expiration date is only set in memory and saved by the caller, as scanPacks does.
		UniqueORPack uiop = new UniqueORPack(ui.getID());
		// An item without a product gets the maximum ABS date on both targets, and the pack is
		// stored at once.
		if (ui.getProduct() == null)
		{
			ui.setExpirationDate(ABSDateUtils.getABSMaxDate());
			uiop.setStockExpirationDate(ABSDateUtils.getABSMaxDate());
			pdUniqueORPack.storeStockExpirationDate(uiop);
			return;
		}
		else
		{
			long productID = ui.getProduct().getID();
			product = new ProductORPack(productID);
			try {
				// A SQL failure is logged and rethrown, so no expiration date is set from a
				// product that was not loaded.
				pdProductORPack.loadProductAndProductORPackForPrintLabels(productID, new Product(productID), product);
			} catch (SQLException sqlEx) {
				ExceptionHandlerServer.handleWithLogOnly(sqlEx, "");			
				throw new ServerArchipelException(sqlEx.getMessage());
			}
			// Products with sterile flag 0 get the maximum ABS date on both targets.
			if(product.getSterile() == 0)
			{
				ui.setExpirationDate(ABSDateUtils.getABSMaxDate());
				uiop.setStockExpirationDate(ABSDateUtils.getABSMaxDate());
			}
			else
			{
				// Sterile products take the date their expiration code computes from now, or null
				// without an expiration code; the code is asked twice, once per target.
				ui.setExpirationDate((product.getExpirationCode() != null) ? 
				product.getExpirationCode().getExpirationDate(new Date(Timestamp.valueOf(LocalDateTime.now()).getTime())) : null );
				uiop.setStockExpirationDate((product.getExpirationCode() != null) ? 
				product.getExpirationCode().getExpirationDate(new Date(Timestamp.valueOf(LocalDateTime.now()).getTime())) : null );
			}
		}
		pdUniqueORPack.storeStockExpirationDate(uiop);
	}
	
}
