package obvatia.bl.pwb;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.IPrintQueue;
import obvatia.bl.applicationaccess.PrintQueueResidentialItem;
import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerProdSizeFM;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.session.AppServerCache;
import obvatia.cache.CacheManager;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.pwb.ClientPDHelper;
import obvatia.dal.pwb.PDClient;
import obvatia.dal.pwb.PDClientCategoryInventory;
import obvatia.dal.pwb.PDClientContactPerson;
import obvatia.dal.pwb.PDClientDeliveryNote;
import obvatia.dal.pwb.PDClientDeliveryNoteLine;
import obvatia.dal.pwb.PDClientFinishingMethod;
import obvatia.dal.pwb.PDCustomerResidentialSettings;
import obvatia.dal.pwb.PDDepartmentRoom;
import obvatia.dal.pwb.PDInventoryCategoryProduct;
import obvatia.dal.pwb.PDResidentialItemScan;
import obvatia.dal.pwb.PDUniqueResidentialItem;
import obvatia.dal.pwb.PDUniqueResidentialItemFlag;
import obvatia.dal.pwb.PDUniqueResidentialItemProduct;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Manager for pwb
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class PWBMgr extends GenericManager implements IPWBMgr {

	private PDClient pdClient;

	private PDDepartmentRoom pdDepartmentRoom;

	private PDUniqueResidentialItem pdUniqueResidentialItem;

	private PDUniqueResidentialItemProduct pdUniqueResidentialItemProduct;

	private PDClientCategoryInventory pdClientCategoryInventory;

	private PDCustomerResidentialSettings pdCustomerResidentialSettings;

	private PDInventoryCategoryProduct pdInventoryCategoryProduct;

	private PDClientContactPerson pdClientContactPerson;

	private PDClientFinishingMethod pdClientFinishingMethod;

	private PDCustomer pdCustomer;

	private PDBusinessUnit pdBusinessUnit;

	private PDResidentialItemScan pdResidentialItemScan;

	private PDUniqueResidentialItemFlag pdUniqueResidentialItemFlag;

	private PDClientDeliveryNoteLine pdClientDeliveryNoteLine;

	private PDClientDeliveryNote pdClientDeliveryNote;

	private PDCustomerActivities pdCustomerActivities;

	private AppServerCache appServerCache;

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	public boolean existsUriForClient(long clientID) throws ServerArchipelException {
		return Main.getBean(ClientPDHelper.class).existsUriForClient(clientID);
	}

	/* ResidentialItems start */
	public List<ClientResident> getAllClientResidents(SelectionCriteria sc, boolean onlyActive)
			throws ServerArchipelException {
		return pdClient.getCollectionResidents(sc, onlyActive);
	}

	/* ABSWebPortal */
	public List<ClientResident> getAllResidentsForWeb(SelectionCriteria sc, List filters, WebLanguagesDTO webLanguages)
			throws ServerArchipelException {
		return pdClient.getAllResidentsForWeb(sc, filters, webLanguages);
	}

	public List<Customer> getAllCustomerForMoveClientOnWeb(long excludedCustomerId, long webUserId)
			throws ServerArchipelException {
		return pdCustomer.getCustomersForMoveClientOnWeb(excludedCustomerId, webUserId);
	}

	public boolean existsClientNoForCustomer(long customerId, long clientNo) throws ServerArchipelException {
		return pdClient.existsClientNoForCustomer(customerId, clientNo);
	}

	/**
	 * Moves the item to the client, records a scan (transaction type 83) and optionally reprints
	 * its label. A ServerArchipelException is logged and swallowed, and the method then returns
	 * null, so callers cannot tell a failure from a run with reprintLabel false.
	 */
	@AbsTransactional(doCommit = true)
	public IPrintQueue moveUniqueResidentialItemFromWeb(long clientID, long uniqueResidentialItemID, long flagID,
			List<UniqueResidentialItemFlag> flags, String webUserName, boolean reprintLabel)
			throws ServerArchipelException {
		try {

			Client clientResident = new Client(clientID);
			// Overwrites the instance built above with the loaded client. The department room is
			// copied to the scan only when the loaded object is a ClientResident.
			clientResident = pdClient.getClientByID(clientID);
			UniqueResidentialItem uniqueResidentialItem = new UniqueResidentialItem(uniqueResidentialItemID);
			// The item must be moved before it is loaded, so the later load picks up the new
			// client, business unit and status that are copied into the scan.
			pdUniqueResidentialItem.moveToClient(clientID, -1L, uniqueResidentialItem, true);
			pdUniqueResidentialItem.load(uniqueResidentialItem);
			UniqueResidentialItemProduct urip = new UniqueResidentialItemProduct(uniqueResidentialItemID);
			pdUniqueResidentialItemProduct.load(urip);

			Date today = Date.valueOf(LocalDate.now());
			UniqueResidentialItemFlag urif = pdUniqueResidentialItemFlag.getUniqueItemFlag(uniqueResidentialItemID,
					flagID);
			// Flags are touched only when a flag ID is given or a flag list is passed. flags must
			// not be null, because isEmpty() is called whenever flagID is 0.
			if (flagID != 0 || !flags.isEmpty()) {
				if (urif != null) {
					// An existing flag is rewritten only when its start date is after today,
					// pulling the start back to today. A flag already in effect is left as it is.
					if (ABSDateUtils.compareSQLDates(urif.getStartDate(), today) > 0) {
						urif.setUniqueResidentialItemID(uniqueResidentialItemID);
						urif.setStartDate(today);
						urif.setDbFlag('U');
						List<UniqueResidentialItemFlag> flagsToStore = new ArrayList<UniqueResidentialItemFlag>();
						flagsToStore.add(urif);
						pdUniqueResidentialItemFlag.storeAll(uniqueResidentialItemID, flagsToStore);
					}
				} else {
					// Each new flag gets the requested flagID before storing, so every entry in
					// the list carries the same ID.
					for (UniqueResidentialItemFlag flag : flags) {
						flag.setID(flagID);
					}
					pdUniqueResidentialItemFlag.storeAll(uniqueResidentialItemID, flags);
				}
			}
			ResidentialItemScan ris = new ResidentialItemScan();
			ris.setScanTimestamp(Timestamp.valueOf(LocalDateTime.now()));
			ris.setTimestamp(Timestamp.valueOf(LocalDateTime.now()));
			ris.setUniqueResidentialItem(uniqueResidentialItem);
			ris.setBusinessUnit(uniqueResidentialItem.getBusinessunit());
			ris.setPrimaryID(uniqueResidentialItem.getPrimaryid());
			ris.setCustomer(uniqueResidentialItem.getClient().getCustomer());
			ris.setClient(uniqueResidentialItem.getClient());
			if (clientResident instanceof ClientResident) {
				ris.setDepartmentRoom(((ClientResident) clientResident).getDepartmentRoom());
			}
			ris.setStatus(uniqueResidentialItem.getStatus());
			ris.setStay(uniqueResidentialItem.getStay());
			ris.setProduct(urip.getProduct());
			ris.setSizeDefinition(urip.getSizeDefinition());
			ris.setFinishingMethod(urip.getFinishingMethod());
			// Names longer than 10 characters are cut to their first 11, so the stored scan
			// station holds at most 11 characters. A 15-character name keeps 11, and a
			// 10-character name is kept whole.
			ris.setScanStation(webUserName.length() > 10 ? webUserName.substring(0, 11) : webUserName);
			ris.setRoute(null);
			ris.setYear(ABSDateUtils.getYearNumber(today));
			ris.setWeek(ABSDateUtils.getWeekNumber(today));
			ris.setDayNo(ABSDateUtils.getABSDayOfWeek(today));
			ris.setEmployeeNumber(0L);
			ris.setTransactionType(new TransactionType(83L));
			pdResidentialItemScan.create(ris);

			if (!reprintLabel) {
				return null;
			}

			// Uses the same truncated user name as the scan station.
			return reprintLabelWEB(uniqueResidentialItem.getID(),
					webUserName.length() > 10 ? webUserName.substring(0, 11) : webUserName);

		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Error at move Unique Residential Item from web!");
		}
		return null;
	}

	/* ABSWebPortal */
	public long getActiveClientNumberIfOnlyOne(long customerID, long delDateL, boolean onlyResidentsWithNoStops)
			throws ServerArchipelException {
		Date delDate = ABSDateUtils.fromLongToDate(delDateL);
		return pdClient.getActiveClientNumberIfOnlyOne(customerID, delDate, onlyResidentsWithNoStops);
	}

	/* ABSWebPortal */
	public List<ClientPrivatePerson> getAllClientPrivatePersons(SelectionCriteria sc, boolean onlyActive)
			throws ServerArchipelException {
		return pdClient.getCollectionPrivatePersons(sc, onlyActive);
	}

	public List<Client> getClientCollectionForCombo(SelectionCriteria sc) throws ServerArchipelException {
		return pdClient.getCollectionForCombo(sc);
	}

	@AbsTransactional(doCommit = true)
	public String moveClient(long fromClientID, long toCustomerID, long toDepartmentRoomID,
			long toClientInvoiceCategoryID, long toClientNumber, long toFlagID, boolean bMoveContactPersons,
			long reasonCodeForRent, int presortNumber) throws ServerArchipelException {

		return pwbService.moveClient(fromClientID, toCustomerID, toDepartmentRoomID, toClientInvoiceCategoryID,
				toClientNumber, toFlagID, bMoveContactPersons, reasonCodeForRent, presortNumber, "", false);
	}

	@AbsTransactional(doCommit = true)
	public String moveClientOnWeb(long fromClientID, long toCustomerID, long toDepartmentRoomID,
			long toClientInvoiceCategoryID, long toClientNumber, long toFlagID, String adminNo)
			throws ServerArchipelException {

		return pwbService.moveClientOnWeb(fromClientID, toCustomerID, toDepartmentRoomID, toClientInvoiceCategoryID,
				toClientNumber, toFlagID, adminNo);
	}

	/* ABSWebPortal */
	@AbsTransactional(doCommit = true)
	public List<PrintQueueResidentialItem> moveClientItemsAndReprintLabels(long fromClientID, long toClientID,
			long fromBU, long toBU, long toFlagID, String remark, List products, boolean reprintLabels)
			throws ServerArchipelException {
		// Collects UniqueResidentialItem objects. Elements of other types in products are ignored.
		ArrayList uniqueItems = new ArrayList();

		List uriProd = null;
		Object prodObj = null;
		for (int i = 0; i < products.size(); i++) {
			prodObj = products.get(i);
			if (prodObj instanceof CustomerProdSizeFM) {
				CustomerProdSizeFM prod = (CustomerProdSizeFM) prodObj;
				uriProd = null;
				if (prod.getProduct() != null) {
					uriProd = pdUniqueResidentialItemProduct.getAllUniqueResidentialItemProducts(fromClientID,
							prod.getProduct().getID());
				} else {
					// A product entry without a product selects the client's items in status
					// "UR"/"20" instead of filtering by product.
					long unassignedStatusID = appServerCache.getStatusID("UR", "20", getSession().getLocale());
					SelectionCriteria sc = new SelectionCriteria();
					sc.addCondition("client", 1, Long.valueOf(fromClientID), 9);
					sc.addCondition("status", 1, Long.valueOf(unassignedStatusID), 9);
					uriProd = pdUniqueResidentialItem.getCollection(sc);
				}
				uniqueItems.addAll(uriProd);
			} else if (prodObj instanceof UniqueResidentialItemProduct) {
				uniqueItems.add((UniqueResidentialItemProduct) prodObj);
			}
		}
		// Returns null, not an empty list, when nothing matches, even if reprintLabels is true.
		if (uniqueItems.isEmpty()) {
			return null;
		}

		Date today = Date.valueOf(LocalDate.now());
		Client toClient = pdClient.getClientByID(toClientID);
		BusinessUnit custDestBu = new BusinessUnit(toBU);
		pdBusinessUnit.loadInfo(custDestBu);
		// The customer's processing business unit for PWB products overrides toBU when it is
		// positive. When it is 0 or negative, the destination unit is used.
		long plpcProcesBuID = pdCustomerActivities.getProcessBUForPWBProduct(toClient.getCustomer().getID());
		BusinessUnit plpcBu = custDestBu;
		if (plpcProcesBuID <= 0) {
			plpcProcesBuID = custDestBu.getID();
		} else {
			plpcBu = new BusinessUnit(plpcProcesBuID);
			pdBusinessUnit.loadInfo(plpcBu);
		}

		// These maps are shared across all moved items, so lookups per product and per business
		// unit are reused within one call.
		HashMap<Long, BusinessUnit> buPerProduct = new HashMap<Long, BusinessUnit>();
		HashMap<Long, List<UniqueIdConfiguration>> uiConfsPerBu = new HashMap<Long, List<UniqueIdConfiguration>>();
		BusinessUnit destinationBusinessUnit = null;
		for (Iterator it = uniqueItems.iterator(); it.hasNext();) {
			// This cast needs every element to be a UniqueResidentialItem, including the entries
			// added as UniqueResidentialItemProduct.
			UniqueResidentialItem uri = (UniqueResidentialItem) it.next();

			destinationBusinessUnit = pwbService.moveUniqueResidentialItem(plpcBu, toClient.getCustomer(), toClient, uri,
					buPerProduct, uiConfsPerBu, false);
			uri.setClient(toClient);
			uri.setBusinessunit(destinationBusinessUnit);

			// -1 means no flag should be set on the moved items.
			if (toFlagID != -1) {
				boolean update = false;
				UniqueResidentialItemFlag urif = pdUniqueResidentialItemFlag.getUniqueItemFlag(uri.getID(), toFlagID);
				if (urif == null) {
					urif = new UniqueResidentialItemFlag(toFlagID);
					urif.setDbFlag('I');
					urif.setStartDate(today);
					urif.setFreeText(remark);
					List list = new ArrayList();
					list.add(urif);
					pdUniqueResidentialItemFlag.storeAll(uri.getID(), list);
				} else {
					urif.setDbFlag('U');
					// An existing flag's start date moves to today only when it currently lies in
					// the future. It is stored only when its date or its remark changed.
					if (ABSDateUtils.compareSQLDates(today, urif.getStartDate()) < 0) {
						urif.setStartDate(today);
						update = true;
					}
					// A blank or null remark keeps the existing free text.
					if ((remark != null) && (remark.trim().length() > 0)) {
						urif.setFreeText(remark);
						update = true;
					}
					if (update) {
						List list = new ArrayList();
						list.add(urif);
						pdUniqueResidentialItemFlag.storeAll(uri.getID(), list);
					}
				}
			}
			pwbService.createScanForMoveURI(uri, toClient);
		}
		if (buPerProduct != null) {
			buPerProduct.clear();
		}
		buPerProduct = null;
		if (uiConfsPerBu != null) {
			uiConfsPerBu.clear();
		}
		uiConfsPerBu = null;

		List<PrintQueueResidentialItem> labels = null;
		if (reprintLabels) {
			labels = pwbService.reprintLabels(uniqueItems, getSession().getWorkstation().getID(), -1, -1);
		}
		return labels;
	}

	/* ResidentialItems end */

	public long getNextClientNumber(long customerID) throws ServerArchipelException {
		// Uses highest plus one, so gaps left by deleted numbers are never reused here.
		return pdClient.getMaxClientNumber(customerID) + 1;
	}

	public long getFirstFreeClientNumber(long customerID) throws ServerArchipelException {
		return pdClient.getFirstFreeClientNumber(customerID);
	}

	/**
	 * Returns -1 when the number is still free for this customer. Otherwise the DEFAULTCLIENTNR
	 * setting picks a replacement number. Any setting other than 1 or 2 yields 0.
	 */
	public long getClientNumberToMove(long customerID, long clientNumber) throws ServerArchipelException {
		int ssDefaultClientNr = systemSettingsAndModulesMgr
				.getIntSettingValue("DEFAULTCLIENTNR");
		SelectionCriteria sc = new SelectionCriteria();
		sc.addEqualCondition("customer", customerID);
		sc.addEqualCondition("clientNumber", clientNumber);
		// Enables object caching before the lookup, and nothing in this method turns it off again.
		Transaction.startCaching(CacheManager.OBJECTS);
		List result = pdClient.getCollection(sc);
		if (result == null || result.isEmpty()) {
			return -1;
		}
		// 1: first free client number, 2: highest client number plus one
		if (ssDefaultClientNr == 1) {
			return getFirstFreeClientNumber(customerID);
		} else if (ssDefaultClientNr == 2) {
			return getNextClientNumber(customerID);
		} else {
			return 0;
		}
	}

	/* ABSWebPortal */
	public List<CustomerProdSizeFM> getProductsInfoPerClient(long clientID, WebLanguagesDTO languages,
			boolean fromDesktopClient) throws ServerArchipelException {
		return pdUniqueResidentialItemProduct.getProductsInfoPerClient(clientID, languages, fromDesktopClient);
	}

	public List<ClientDeliveryNote> getWashHistoryPerClient(long clientID, long fromDate, boolean onlyNotInvoiced)
			throws ServerArchipelException {
		return pdClientDeliveryNote.getCollectionForClient(clientID, ABSDateUtils.fromLongToDate(fromDate),
				onlyNotInvoiced);
	}
	
	/* ABSWebPortal */
	@Override
	public List getDelayedProductsPerClient(long clientID, boolean onlyOutstanding) throws ServerArchipelException {
		// Merges delayed products of unique items with delayed delivery note lines. The first list
		// is changed in place, and null comes back only when both sources return null.
		List result = pdUniqueResidentialItemProduct.getDelayedProducts(clientID);
		List<ClientDelNoteLineDelayed> nui = pdClientDeliveryNoteLine.getDelayedProducts(clientID, onlyOutstanding);
		if (result == null) {
			result = nui;
		} else if (nui != null) {
			result.addAll(nui);
		}
		return result;
	}

	/* Presort */
	public int getPresortSize(int presortNumber, long customerID, long excludeClientID)
			throws ServerArchipelException {
		return pdClient.getPresortSize(presortNumber, customerID, excludeClientID);
	}

	public int getDefaultPresortNumber(long customerID, int limit) throws ServerArchipelException {
		return pdClient.getDefaultPresortNumber(customerID, limit);
	}

	public List<DepartmentRoom> getAllDepartmentRoomsForClientType(long departmentID, int clienttype, boolean onlyActive)
			throws ServerArchipelException {
		return pdDepartmentRoom.loadAllDepartmentRoomsForClientType(departmentID, clienttype, onlyActive);
	}

	public List<DepartmentRoom> getAllActiveDepartmentRooms(long departmentID) throws ServerArchipelException {
		// Inactive rooms are removed from the returned list in place. A null result is passed
		// through unchanged.
		List<DepartmentRoom> result = pdDepartmentRoom.loadAll(departmentID);
		if (result == null) {
			return result;
		}
		for (Iterator<DepartmentRoom> it = result.iterator(); it.hasNext();) {
			DepartmentRoom dr = it.next();
			if (!dr.isActive()) {
				it.remove();
			}

		}
		return result;
	}

	public PersistentObject getUniqueResidentialItem(long id) throws ServerArchipelException {
		UniqueResidentialItem uniqueResidentialItem = new UniqueResidentialItem();
		uniqueResidentialItem.setID(id);
		pdUniqueResidentialItem.load(uniqueResidentialItem);
		return uniqueResidentialItem;
	}

	public List<ClientCategoryInventory> getAllClientCategoriesPerInvenotryCategory(long id)
			throws ServerArchipelException {
		return pdClientCategoryInventory.getAllClientCategoriesPerInvenotryCategory(id);
	}

	public boolean hasInventoriesLinked(long clientCategoryID) throws ServerArchipelException {
		return pdClientCategoryInventory.hasInventoriesLinked(clientCategoryID);
	}

	public CustomerResidentialSettings getCustomerResidentialSettings(long id) throws ServerArchipelException {
		CustomerResidentialSettings crs = new CustomerResidentialSettings(id);
		pdCustomerResidentialSettings.loadInfo(crs, false);
		return crs;
	}

	/**
	 * Returns null instead of throwing when no settings are found.
	 */
	public CustomerResidentialSettings getCustomerResidentialSettingsNoLogNoDataFoundException(long id)
			throws ServerArchipelException {
		CustomerResidentialSettings crs = new CustomerResidentialSettings(id);
		try {
			pdCustomerResidentialSettings.loadInfo(crs, false);
		} catch (NoDataFoundException nfe) {
			crs = null;
		}
		return crs;
	}

	public boolean isResidentialCustomer(long id) throws ServerArchipelException {
		boolean returnValue = false;
		// Any exception is handed to the handler and the method then reports false, so a lookup
		// error looks like a non-residential customer.
		try {
			returnValue = pdCustomerResidentialSettings.isResidentialCustomer(id);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		return returnValue;
	}

	public List<InventoryCategoryProduct> getAllAvailableProductsPerInventoryCategory(long customerID,
			long inventoryCategoryID, long taxGroupID, int useForInvoicing) throws ServerArchipelException {
		return pdInventoryCategoryProduct.getAllAvailableProductsPerInventoryCategory(customerID, inventoryCategoryID,
				taxGroupID, useForInvoicing);
	}

	public long getNextCPNumber(long clientID) throws ServerArchipelException {
		// Highest number plus one. Gaps are not filled.
		return pdClientContactPerson.getMaxCPNumber(clientID) + 1;
	}

	@AbsTransactional(doCommit = true)
	public void updateAllClientFinishingMethods(long clientID, List data) throws ServerArchipelException {
		pdClientFinishingMethod.storeAll(clientID, data);
	}

	@AbsTransactional(doCommit = true)
	public void deleteClientFinishingMethod(long clientID, long finishingMethodID) throws ServerArchipelException {
		pdClientFinishingMethod.removeClientFinishingMethod(clientID, finishingMethodID);
	}

	public BusinessUnit calculateBusinessUnitForPrintingLabels(Customer customer, Product product)
			throws ServerArchipelException {
		return pwbService.calculateBusinessUnitForPrintingLabels(customer, product);
	}

}
