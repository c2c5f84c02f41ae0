package obvatia.bl.pwb;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ContextAbsLogProcessJobCreation;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerProdSizeFM;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.ProductFinishingMethod;
import obvatia.bl.scan.ResidentialRepair;
import obvatia.bl.scan.ScanProcedures;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.product.PDProductFinishingMethod;
import obvatia.dal.pwb.PDBatch;
import obvatia.dal.pwb.PDBatchFinishingMethod;
import obvatia.dal.pwb.PDClient;
import obvatia.dal.pwb.PDClientDeliveryNote;
import obvatia.dal.pwb.PDClientDeliveryNoteSpecCharge;
import obvatia.dal.pwb.PDClientFinishingMethod;
import obvatia.dal.pwb.PDClientInvoiceCategory;
import obvatia.dal.pwb.PDClientInvoiceCategoryCharge;
import obvatia.dal.pwb.PDClientProdFinishingMethod;
import obvatia.dal.pwb.PDClientRentAdjustment;
import obvatia.dal.pwb.PDCustomerResidentialSettings;
import obvatia.dal.pwb.PDResidentialItemScan;
import obvatia.dal.pwb.PDResidentialRent;
import obvatia.dal.pwb.PDSortingCabinetBox;
import obvatia.dal.pwb.PDUniqueResidentialItem;
import obvatia.dal.pwb.PDUniqueResidentialItemFlag;
import obvatia.dal.pwb.PDUniqueResidentialItemProduct;
import obvatia.dal.scan.PDResidentialRepair;
import obvatia.dto.pwb.DTOCustomerSpecialScansOnBatch;
import obvatia.dto.pwb.DTODelayedBatch;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class PWBMgr extends GenericManager implements IPWBMgr {

	private PDClient pdClient;

	private PDUniqueResidentialItem pdUniqueResidentialItem;

	private PDUniqueResidentialItemProduct pdUniqueResidentialItemProduct;

	private PDCustomerResidentialSettings pdCustomerResidentialSettings;

	private PDClientFinishingMethod pdClientFinishingMethod;

	private PDCustomer pdCustomer;

	private PDResidentialItemScan pdResidentialItemScan;

	private PDUniqueResidentialItemFlag pdUniqueResidentialItemFlag;

	private PDClientDeliveryNote pdClientDeliveryNote;

	private PDBatch pdBatch;

	private PDClientInvoiceCategory pdClientInvoiceCategory;

	private PDClientInvoiceCategoryCharge pdClientInvoiceCategoryCharge;

	private PDClientDeliveryNoteSpecCharge pdClientDeliveryNoteSpecCharge;

	private PDProductListPerCustomer pdProductListPerCustomer;

	private PDResidentialRent pdResidentialRent;

	private PDClientRentAdjustment pdClientRentAdjustment;

	private PDClientProdFinishingMethod pdClientProdFinishingMethod;

	private PDProductFinishingMethod pdProductFinishingMethod;

	private PDSortingCabinetBox pdSortingCabinetBox;

	private PDBatchFinishingMethod pdBatchFinishingMethod;

	private PDResidentialRepair pdResidentialRepair;

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	public boolean existsResidentialSpecialScansForBatch(long batchID) throws ServerArchipelException {
		return pdUniqueResidentialItem.existsResidentialSpecialScansForBatch(batchID);
	}

	@AbsTransactional(doCommit = true)
	public void createClientDeliveryNotesForSpecialScans(long batchID, List<DTOCustomerSpecialScansOnBatch> dtoToProcess)
			throws ServerArchipelException {
		PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
		// The batch is loaded once and shared by all the delivery notes created in the loop.
		Batch batch = new Batch(batchID);
		pdBatch.loadInfo(batch);
		// create CDN's for special scans on this batch
		for (DTOCustomerSpecialScansOnBatch dtoCustomerSpecialScansOnBatch : dtoToProcess) {
			// create special scans CDN only if was requested to have 1 or more boxes
			if (dtoCustomerSpecialScansOnBatch.getNeededBoxes() > 0) {
				Customer customer = new Customer(dtoCustomerSpecialScansOnBatch.getID());
				pdCustomer.loadInfo(customer);
				// Delivery days must be on the customer before createClientDeliveryNote runs,
				// because the client carries this customer into that call.
				customer.setPwbDeliveryDays(pdCustomer.getAllDeliveryDays(customer.getID(), 5));
				// The settings object starts empty with only the customer ID and is filled by the
				// next load; isPresortCustomer below reads from it.
				customer.setCustomerResidentialSettings(new CustomerResidentialSettings(customer.getID()));
				pdCustomerResidentialSettings.loadInfo(customer.getCustomerResidentialSettings());
				for (Long clientID : dtoCustomerSpecialScansOnBatch.getClientsSpecialScans()) {
					Client client = pdClient.getClientByID(clientID);
					client.setCustomer(customer);
					// Every client in the DTO gets its own delivery note, so a client ID listed
					// twice produces two notes; the presort flag is taken from the customer's
					// residential settings loaded just above.
					ClientDeliveryNote cdn = pwbProcedures.createClientDeliveryNote(batch, client, null, null, null,
							null, 0d, 0d, 0, null, null, null, 4,
							customer.getCustomerResidentialSettings().isPresortCustomer(), false, false,
							getSession().getCurrentBusinessUnit(), false);
					// create the CDN without a box number
					cdn.setBoxNumber(0);
					// The note is persisted here rather than inside createClientDeliveryNote, so
					// the box number set above is what gets stored.
					pdClientDeliveryNote.create(cdn);
				}
			}
		}
	}

	public String validateClientMove(long clientID, long sourceCustomer, long destinationCustomerID,
			long destinationCustomerNumber) throws ServerArchipelException {
		return pwbService.validateClientMove(clientID, sourceCustomer, destinationCustomerID, destinationCustomerNumber);
	}

	public String validateClientMoveOnWeb(long clientID, long sourceCustomer, long destinationCustomerID,
			long destinationCustomerNumber) throws ServerArchipelException {
		return pwbService.validateClientMoveOnWeb(clientID, sourceCustomer, destinationCustomerID,
				destinationCustomerNumber);
	}

	public String validateClientItemsMove(long clientID, List<Object> products, long destinationCustomerID,
			long destinationCustomerNumber) throws ServerArchipelException {
		// A setting value of 0 turns the check off and returns null, not an empty string; any
		// other value is passed to validateProductSizeFM, which decides how strict it is.
		int ssMissingProductsClientMove = systemSettingsAndModulesMgr
				.getIntSettingValue("MISSINGPRODUCTSCLIENTMOVE");
		if (ssMissingProductsClientMove == 0) {
			return null; // no control
		}
		StringBuilder sb = new StringBuilder();
		ABSResourceBundle res = getResourceBundle("PWB_Res");
		Client cr = new Client(clientID);
		// The client is checked as if it already belonged to the destination customer, so products
		// are validated against that customer's assortment.
		cr.setCustomer(new Customer(destinationCustomerID, destinationCustomerNumber));
		// Both item types are accepted. A CustomerProdSizeFM is copied into a new
		// UniqueResidentialItemProduct carrying product, size and finishing method; objects of any
		// other type, and items without a product, are skipped.
		for (Object obj : products) {
			UniqueResidentialItemProduct urip = null;
			if (obj instanceof CustomerProdSizeFM) {
				CustomerProdSizeFM dataObject = (CustomerProdSizeFM) obj;
				urip = new UniqueResidentialItemProduct();
				urip.setProduct(dataObject.getProduct());
				urip.setSizeDefinition(dataObject.getSizeDefinition());
				urip.setFinishingMethod(dataObject.getFinishingMethod());

			} else if (obj instanceof UniqueResidentialItemProduct) {
				urip = (UniqueResidentialItemProduct) obj;
			}
			if (urip != null && urip.getProduct() != null) {
				pwbService.validateProductSizeFM(ssMissingProductsClientMove, sb, res, cr, urip);
			}
		}
		// Returns the collected messages, or an empty string when every product passed, so callers
		// must tell null (check off) apart from "" (check on, no problems).
		return sb.toString();
	}

	public List<ResidentialItemScan> getResidentialItemScansForClient(SelectionCriteria sc, long clientID)
			throws ServerArchipelException {
		return pdResidentialItemScan.getResidentialItemScansForClient(sc, clientID);
	}

	public long getClientWithFilters(long customerID) throws ServerArchipelException {
		long clientNumberForFMFilter = pdClientFinishingMethod.getClientWithFinishingMethodFilter(customerID);
		long clientNumberForProductFMFilter = pdClientProdFinishingMethod.getClientWithProductFinishingMethodFilter(customerID);
		// The finishing-method filter wins whenever it returns a client number above 0; otherwise
		// the product/finishing-method result is returned as it stands, which may be 0.
		return clientNumberForFMFilter > 0 ? clientNumberForFMFilter : clientNumberForProductFMFilter;
	}

	public int getClientFilterAssignProduct(long clientId) throws ServerArchipelException {
		return pdCustomerResidentialSettings.getClientFilterAssignProduct(clientId);
	}

	public List<ProductListPerCustomer> getProductsForClientFilterOnProductAndFM(long clientID) throws ServerArchipelException {
		return pdProductListPerCustomer.getProductsForClientFilterOnProductAndFM(clientID);
	}

	public List<ProductFinishingMethod> getAvailableProductFMPerCustomer(long customerID) throws ServerArchipelException {
		return pdProductFinishingMethod.getAvailableProductFMPerCustomer(customerID);
	}

	public List<Client> getClientsWithProductFinishingMethodForCustomer(long customerID, long clientID)
			throws ServerArchipelException {
		return pdClientProdFinishingMethod.getClientsWithProductFinishingMethodForCustomer(customerID, clientID);
	}

	@AbsTransactional(doCommit = true)
	public void copyProductsFMFromClient(long fromClient, long toClient) throws ServerArchipelException {
		pwbService.copyProductsFMFromClient(fromClient, toClient);
	}

	public int getNumberOfClientProductFinishingMethodsForPLPC(long customerID, long productID, long finishingMethodID)
			throws ServerArchipelException {
		return pdClientProdFinishingMethod.getNumberOfClientProductFinishingMethodsForPLPC(customerID, productID,
				finishingMethodID);
	}

	public List<Client> getAllClientsForCustomer(long cust_id) throws ServerArchipelException {
		return pdClient.getAllClientsForCustomer(cust_id);
	}

	public int getNoOfProductsInBatch(long batchID) throws ServerArchipelException {
		return pwbService.getNoOfProductsInBatch(batchID);
	}

	public boolean exitsResidentialRent(long customerID, long productID, long sizeID, long fmID)
			throws ServerArchipelException {
		// The final false is passed unchanged to hasResidentialRent for every call from this
		// method.
		return pdResidentialRent.hasResidentialRent(customerID, productID, sizeID, fmID, false);
	}

	@Override
	public List<ClientRentAdjustmentView> loadAllRentAdjForProductSizeFM(long prodID, long sizeID, long fmID)
			throws ServerArchipelException {
		return pdClientRentAdjustment.loadAllForProductSizeFM(prodID, sizeID, fmID);
	}

	public URIScanInfo getURIForLoadScan(String idCode) throws ServerArchipelException {
		PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
		ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
		// The scan procedures are initialized before getShowFlagsPerDialog is called, so the flag
		// list is read from a prepared state.
		scanProcedures.initialize(null);
		return pwbProcedures.getURIforLoadScan(idCode,
				scanProcedures.getShowFlagsPerDialog(20));
	}

	@AbsTransactional(doCommit = true)
	public void updateSortingCabinetBoxForUniqueResidentialItemID(long uriID) throws ServerArchipelException {
		pdSortingCabinetBox.updateSortingCabinetBoxForUniqueResidentialItemID(uriID);
	}

	@AbsTransactional(doCommit = true)
	public void processURIForLoadScan(long uriID, boolean accept, ArrayList<?> scanFlags,
			SortingCabinetBox sbc) throws ServerArchipelException {
		PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
		ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
		// Same initialization as in getURIForLoadScan; reading the flags for dialog 20 here as
		// well makes accept/process use the same flag set the load scan showed.
		scanProcedures.initialize(null);
		pwbProcedures.processURIForLoad(uriID, accept, scanFlags,
				scanProcedures.getShowFlagsPerDialog(20), sbc);
	}

	@AbsTransactional(doCommit = true)
	public void createAssignedByCustomerFlag(long uniqueResidentialItemID) throws ServerArchipelException {
		pwbService.createAssignedByCustomerFlag(uniqueResidentialItemID);
	}

	public int getOutscanStatusForBatches(List<Long> batchesIDs) throws ServerArchipelException {
		return pdBatchFinishingMethod.getOutscanStatusForBatches(batchesIDs);
	}

	public boolean isBatchClosedForThisWorkstation(long batchID, long workstationID) throws ServerArchipelException {
		return pdBatchFinishingMethod.isBatchClosedForThisWorkstation(batchID, workstationID);
	}

	@AbsTransactional(doCommit = true)
	public int processURIForExtraBox(URIScanInfo uriScanInfo, long batchID, boolean presort)
			throws ServerArchipelException {
		PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
		// create CDN with extra box for the uri found
		pwbProcedures.processURIForExtraBox(uriScanInfo, batchID, presort);
		// processURIForExtraBox writes the assigned box number back into uriScanInfo, so the
		// caller reads it from there after the call.
		return uriScanInfo.getBoxNumber();
	}

	@AbsTransactional(doCommit = true)
	public void markAllFinishingMethodsAsCompleted(long batchID) throws ServerArchipelException {
		pdBatchFinishingMethod.markAllFinishingMethodsAsCompleted(batchID);
	}

	@AbsTransactional(doCommit = true)
	public void detachFlagFromUniqueItem(long flagID, long uniqueResidentialItemID) throws ServerArchipelException {
		// The flag row is identified by both the flag ID and the item ID, so only that item's link
		// to the flag is removed.
		UniqueResidentialItemFlag urif = new UniqueResidentialItemFlag(flagID);
		urif.setUniqueResidentialItemID(uniqueResidentialItemID);
		pdUniqueResidentialItemFlag.remove(urif);
	}

	public Integer getBoxNumber(long workstationID, long customerID) throws ServerArchipelException {
		PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
		return pwbProcedures.getBoxNumber(workstationID, customerID);
	}

	public boolean existClientInvoiceCategoryChargerForClientID(long clientID, List<Long> productIDList)
			throws ServerArchipelException {
		return pdClientInvoiceCategoryCharge.existClientInvoiceCategoryChargerForClientID(clientID, productIDList);
	}

	public boolean hasFrequncyForClientInvoiceCategoryChargeDifferentThanForClientID(long clientID, int frequency)
			throws ServerArchipelException {
		return pdClientInvoiceCategoryCharge
				.hasFrequncyForClientInvoiceCategoryChargeDifferentThanForClientID(clientID, frequency);
	}

	public List<ClientInvoiceCategoryCharge> getClientInvoiceCategoryCharges(long clientID)
			throws ServerArchipelException {
		return pdClientInvoiceCategoryCharge.getClientInvoiceCategoryCharges(clientID);
	}

	public List<ClientInvoiceCategoryCharge> getClientInvoiceCategoryChargesForCorrectionCDN(long clientDeliveryNoteID)
			throws ServerArchipelException {
		return pdClientInvoiceCategoryCharge.getClientInvoiceCategoryChargesForCorrectionCDN(clientDeliveryNoteID);
	}

	public ClientDeliveryNoteSpecCharge getClientDeliveryNoteSpecialCharge(long clientDeliveryNoteID,
			long specialChargeID) throws ServerArchipelException {
		return pdClientDeliveryNoteSpecCharge.getClientDeliveryNoteSpecialCharge(clientDeliveryNoteID, specialChargeID);
	}

	public boolean hasDefaultCategory(long customerID) throws ServerArchipelException {
		return pdClientInvoiceCategory.hasDefaultCategory(customerID);
	}

	@AbsTransactional(doCommit = true)
	public void ragInBatchResidential(CallbackObject progress, RagInBatchResidentialSelectionDTO dto, String dialogCode)
			throws ServerArchipelException {
		// -1 means no log job; it stays -1 when logging is off, when the destination is 1, or when
		// job creation returns null.
		long absLogProcessJobID = -1L;
		int settingLogDestination = ScheduledProcessLogFile
				.getSettingLogDestination(getSession().getCurrentBusinessUnit().getPlant());

		// A log job record is created only for destinations above -1 other than 1; for every other
		// value the service receives -1 as the job ID.
		if (settingLogDestination > -1 && settingLogDestination != 1) {
			LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
			ContextAbsLogProcessJobCreation	contextAbsLogprocess = new ContextAbsLogProcessJobCreation(dialogCode);
			AbsLogProcessJob absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
			if (absLogProcessJob != null) {
				absLogProcessJobID = absLogProcessJob.getID();
			}
		}

		Main.getBean(RagInBatchResidentialService.class).ragInBatchResidential(progress, dto, settingLogDestination,
				absLogProcessJobID);
	}

	/**
	 * A test run does not commit, and it passes -1 for both the log destination and the job ID, so
	 * no log job is created or written to.
	 */
	@AbsTransactional(doCommit = false)
	public void ragInBatchResidentialTestRun(CallbackObject progress, RagInBatchResidentialSelectionDTO dto)
			throws ServerArchipelException {
		Main.getBean(RagInBatchResidentialService.class).ragInBatchResidential(progress, dto,
				-1, -1L);
	}

	public List<DTODelayedBatch> getDelayedPiecesForBatch(long batchID) throws ServerArchipelException {
		return pdBatch.getDelayedPiecesForBatch(batchID);
	}

	public boolean existsCDNForBatch(long batchID) throws ServerArchipelException {
		return pdClientDeliveryNote.existsCDNForBatch(batchID);
	}

	public List<ResidentialRepair> getResidentialRepairDetails(SelectionCriteria sc) throws ServerArchipelException {
		return pdResidentialRepair.getResidentialRepairDetails(sc);
	}

	@AbsTransactional(doCommit = true)
	public void processURIForRewashOrRepair(UniqueResidentialItem uniqueResidentialItem, long batchID, boolean isRewash)
			throws ServerArchipelException {
		pwbService.processURIForRewashOrRepair(uniqueResidentialItem, batchID, isRewash);
	}

	public double getPriceForClientRentAdjustmentView(long productID, long sizeDefinitionID, long finishingMethodID,
			long customerID) throws ServerArchipelException {
		return pdClientRentAdjustment.getPriceForClientRentAdjustmentView(productID, sizeDefinitionID, finishingMethodID,
				customerID);
	}

	public Client getClientForTS(long id) throws ServerArchipelException {
		Client client = (Client) getClient(id);
		// The bare customer inside the loaded client is replaced by the full customer info, so the
		// customer must already be set on the loaded client.
		client.setCustomer(customerService.getCustomerInfo(client.getCustomer().getID(), true));
		return client;
	}

	public boolean isAnotherClientActive(long clientID, long departmentID, long departmentRoomID, int clientType)
			throws ServerArchipelException {
		return pdClient.isAnotherClientActive(clientID, departmentID, departmentRoomID, clientType);
	}

	public int getNbOfAvailableSokNets(long clientID) throws ServerArchipelException {
		return pdUniqueResidentialItemProduct.getNbOfAvailableSokNets(clientID);
	}

	@AbsTransactional(doCommit = true)
	public void removeURIFromClient(long uriID) throws ServerArchipelException {
		pdUniqueResidentialItem.remove(uriID);
	}

}
