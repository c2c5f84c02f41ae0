package obvatia.bl.pwb;

import obvatia.bl.GenericManager;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.scan.ScanProcedures;
import obvatia.dal.AbsTransactional;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.product.PDProduct;
import obvatia.dal.pwb.PDBatch;
import obvatia.dal.pwb.PDClient;
import obvatia.dal.pwb.PDClientDeliveryNote;
import obvatia.dal.pwb.PDClientDeliveryNoteLine;
import obvatia.dal.pwb.PDClientInvoiceCategory;
import obvatia.dal.pwb.PDCustomerResidentialSettings;
import obvatia.dal.pwb.PDLTXSortSession;
import obvatia.dal.pwb.PDLTXSortSessionLocContents;
import obvatia.dal.pwb.PDLTXSortSessionLocation;
import obvatia.dal.pwb.PDLTXSortingDeviceMessage;
import obvatia.dal.pwb.PDLTXSortingStationLocation;
import obvatia.dal.pwb.PDResidentialItemScan;
import obvatia.dal.pwb.PDUniqueResidentialItem;
import obvatia.dal.pwb.PDUniqueResidentialItemFlag;
import obvatia.dto.DTOSortBatchQuantities;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.dto.pwb.DTOClientDeliveryNoteForWeb;
import obvatia.dto.pwb.DTOResidentialItemScan;
import obvatia.dto.pwb.DTOSortingLocations;
import obvatia.dto.pwb.DTOUniqueResidentialItemWeb;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.SelectionCriteria;
import java.util.ArrayList;
import java.util.Iterator;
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
	private PDCustomerResidentialSettings pdCustomerResidentialSettings;
	private PDCustomer pdCustomer;
	private PDResidentialItemScan pdResidentialItemScan;
	private PDUniqueResidentialItemFlag pdUniqueResidentialItemFlag;
	private PDClientDeliveryNoteLine pdClientDeliveryNoteLine;
	private PDClientDeliveryNote pdClientDeliveryNote;
	private PDBatch pdBatch;
	private PDProduct pdProduct;
	private PDClientInvoiceCategory pdClientInvoiceCategory;
	private PDLTXSortingDeviceMessage pdLTXSortingDeviceMessage;
	private PDLTXSortingStationLocation pdLTXSortingStationLocation;
	private PDLTXSortSession pdLTXSortSession;
	private PDProductListPerCustomer pdProductListPerCustomer;
	private PDLTXSortSessionLocation pdLTXSortSessionLocation;
	private PDLTXSortSessionLocContents pdLTXSortSessionLocContents;

	/**
	 * @see PDClientInvoiceCategory#getAllClientInvoiceCategoryForWeb
	 */
	public List<ClientInvoiceCategory> getAllClientInvoiceCategoryForWeb(
			long customerID, boolean onlyDefault)
			throws ServerArchipelException {
		return pdClientInvoiceCategory.getAllClientInvoiceCategoryForWeb(
				customerID, onlyDefault);
	}

	/**
	 * @see PDClient#getClientForExactMatchingShortCode
	 */
	public DTOSelectClient getClientForExactMatchingShortCode(long customerID,
			String code) throws ServerArchipelException {
		return pdClient.getClientForExactMatchingShortCode(customerID, code);
	}

	/**
	 * @see PDClient#getAllClientsForShortCode
	 */
	public List<DTOSelectClient> getAllClientsForShortCode(long customerID,
			String code, boolean showParticipantsOnly)
			throws ServerArchipelException {
		return pdClient.getAllClientsForShortCode(customerID, code,
				showParticipantsOnly);
	}

	/**
	 * P is for Product, S is for Size, F is for Finishing Method. This will
	 * find a PSFM that exactly matches the short code
	 * 
	 * @see PDProductListPerCustomer#getPSFMForExactMatchingShortCode
	 */
	public DTOSelectProductSizeFinMethod getPSFMForExactMatchingShortCode(
			long customerID, String shortCode) throws ServerArchipelException {
		return pdProductListPerCustomer.getPSFMForExactMatchingShortCode(
				customerID, shortCode);
	}

	/**
	 * @see PDProductListPerCustomer#getAllPSFMForShortCode
	 */
	public List<DTOSelectProductSizeFinMethod> getAllPSFMForShortCode(
			long customerID, String shortCode) throws ServerArchipelException {
		return pdProductListPerCustomer.getAllPSFMForShortCode(customerID, shortCode);
	}

	/**
	 * @see PDLTXSortingDeviceMessage#getCommandForMovingDevice(long)
	 */
	public List<LTXSortingDeviceMessage> getCommandForMovingDevice(long workstationID) 
		throws ServerArchipelException {
		return pdLTXSortingDeviceMessage.getCommandForMovingDevice(workstationID);
	}

	/**
	 * @see PDUniqueResidentialItem#getGarmentsPerClient(long, boolean,
	 *      WebLanguagesDTO)
	 */
	public List<DTOUniqueResidentialItemWeb> getGarmentsPerClient(
			long clientID, boolean delayedProducts,
			WebLanguagesDTO languages) throws ServerArchipelException {
		return pdUniqueResidentialItem.getGarmentsPerClient(clientID,
				delayedProducts, languages);
	}

	/**
	 * @see PDClientDeliveryNote#getClientDeliveryNotes(long, WebLanguagesDTO)
	 */
	public List<DTOClientDeliveryNoteForWeb> getClientDeliveryNotes(
			long clientID,WebLanguagesDTO webLanguages) 
		throws ServerArchipelException {
		return pdClientDeliveryNote.getClientDeliveryNotes(clientID, webLanguages);
	}

	/**
	 * @see PDUniqueResidentialItem#clientHasInvoices(long)
	 */
	public boolean clientHasInvoices(long clientID)
			throws ServerArchipelException {
		return pdUniqueResidentialItem.clientHasInvoices(clientID);
	}

	/**
	 * @see PDUniqueResidentialItem#getClientInvoices(long)
	 */
	public List<InvoiceHeader> getClientInvoices(long clientID)
			throws ServerArchipelException {
		return pdUniqueResidentialItem.getClientInvoices(clientID);
	}

	/**
	 * @see PDCustomer#getCustomersForNewSortSession
	 */
	public List<Customer> getCustomersForNewSortSession(SelectionCriteria sc) 
		throws ServerArchipelException {
		return pdCustomer.getCustomersForNewSortSession(sc);
	}

	/**
	 * @see PDBatch#create
	 * @see PDBatch#loadInfo
	 * @see PDLTXSortSession#create
	 */
	@AbsTransactional(doCommit = true)
	public boolean createNewSessionForSortDeviceScan(long batchID,
			Customer customer, long workStationID) 
		throws ServerArchipelException {
		Batch batch = new Batch(batchID);
		
		// A batchID of -1 means no batch was chosen, so a new one is made for the customer; any
		// other ID is loaded and updated in place.
		if (batchID != -1) {
			pdBatch.loadInfo(batch);
			batch.setStatus(3);

			pdBatch.storeInfo(batch);
		} else { // we need to create a new batch
			batch = pwbService.makeBatch(customer.getID());
			
			batch.setOrigin(7);
			batch.setStatus(3);

			pdBatch.create(batch);
		}
		
		LTXSortSession sortSession = new LTXSortSession();

		long sortingStationID = -1;

		String sqlString = 
			" SELECT MIN(T.LTXSORTINGSTATION_ID)" +
			" FROM LTXSORTINGSTATION T, WORKSTATION W" +
			" WHERE T.WORKSTATION_ID = W.WORKSTATION_ID  ";
		SelectionCriteria sc = new SelectionCriteria();

		sc.addCondition("W.WORKSTATION_ID", 1, workStationID,
				9);

		// The lowest sorting station ID linked to the workstation is used; with no match it stays
		// -1 and the session is still created with that value.
		sortingStationID = ABSNumberUtils.toLong(pdBatch.selectOneColumnGeneric(
							sqlString, sc), -1);

		// The session is linked to the station found above, which may be -1 when the workstation
		// has none.
		sortSession.setLtxSortingStation(new LTXSortingStation(sortingStationID));

		sqlString = " SELECT LSM.SORTTYPE" + " FROM LTXSORTINGMETHOD LSM"
				+ " WHERE 1 = 1  ";

		sc = new SelectionCriteria();
		sc.addCondition("LSM.LTXSORTINGMETHOD_ID", 
				1, customer.getCustomerResidentialSettings().
				getLtxSortingMethod().getID(), 9);

		// A sort type that is missing or not numeric is read as 0, which then triggers attaching
		// clients to locations.
		int sortType = ABSNumberUtils.toInt(pdBatch.selectOneColumnGeneric(
						sqlString, sc), 0);

		sortSession.setSortType(sortType);
		sortSession.setBatch(batch);
		// Only the customer's ID is carried into the session, through a fresh Customer object.
		sortSession.setCustomer(new Customer(customer.getID()));

		pdLTXSortSession.create(sortSession);

		// The original batchID is passed here, so when a new batch was created above the call
		// still receives -1 rather than the new batch's ID.
		if (sortType == 0)
			pwbService.attachClientsToLocations(customer, batchID,
					sortingStationID, sortSession.getID());

		return true;
	}

	/**
	 * @see PDBatch#getAllBatchesForSortDeviceScan
	 */
	public List<Batch> getAllBatchesForSortDeviceScan(long customerID)
			throws ServerArchipelException {
		return pdBatch.getAllBatchesForSortDeviceScan(customerID);
	}

	/**
	 * List Clients for Web Reporting
	 * 
	 * @see PDClient#getAllClientsForWebReporting(long, String)
	 */
	public List<Client> getAllClientsForWebReporting(long customerId, String departments)
			throws ServerArchipelException {
		return pdClient.getAllClientsForWebReporting(customerId, departments);
	}
	
	/**
	 * List Clients for Web Reporting
	 * 
	 * @see PDClient#getAllClientsForWebReporting(long, List)
	 */
	public List<Client> getAllClientsForWebReporting(long customerId, List<Long> departmentIds)
			throws ServerArchipelException {
		return pdClient.getAllClientsForWebReporting(customerId, departmentIds);
	}
	
	/**
	 * @see PDUniqueResidentialItem#getClientInfoForUniqueResidentialItem
	 */
	public Client getClientInfoForUniqueResidentialItem(
			long uniqueResidentialItemId)
			throws ServerArchipelException {
		return pdUniqueResidentialItem.getClientInfoForUniqueResidentialItem(
				uniqueResidentialItemId);
	}
	/**
	 * @see PDUniqueResidentialItem#existsUniqueResidentialItemForIDcode
	 */
	public long existsUniqueResidentialItemForIDcode(String IDCODE, long webUserPlantID, long clientID,
			boolean seqOne, long customerID, UniqueIdConfiguration foundConfiguration)
			throws ServerArchipelException {
		return pdUniqueResidentialItem.existsUniqueResidentialItemForIDcode(
				IDCODE, webUserPlantID, clientID, seqOne, customerID,
				foundConfiguration);
	}
	
	/**
	 * @see PDUniqueResidentialItem#existsSecondaryUniqueResidentialItemForIDcode
	 */
	public long existsSecondaryUniqueResidentialItemForIDcode(
			String IDCODE, long webUserPlantID, long clientID, long customerID)
			throws ServerArchipelException {
		return pdUniqueResidentialItem
				.existsSecondaryUniqueResidentialItemForIDcode(IDCODE,
						webUserPlantID, clientID, customerID);
	}

	/**
	 * @see Main#getBean
	 * @see HelperService#getIDByCode
	 * @see PDLTXSortSessionLocation#create
	 * @see PDClient#getClientByID
	 * @see PDClient#loadDetails
	 * @see PDLTXSortSessionLocation#getCollectionForProcessSortDeviceScan
	 * @see PDLTXSortingStationLocation#getSortingstationLocationForSortDeviceScan
	 * @see PDClient#getClientsInBatchForSortDeviceScan
	 * @see PDCustomer#loadInfo
	 * @see PDBatch#loadInfo
	 * @see PWBProcedures#createClientDeliveryNote
	 * @see PDLTXSortingStationLocation#loadInfo
	 * @see PDClientDeliveryNote#create
	 * @see PDLTXSortSessionLocContents#create
	 * @see PDLTXSortSessionLocContents#store
	 * @see PWBProcedures#processURIForOUTSCAN
	 * @see PDClientDeliveryNoteLine#getUniqueClientDeliveryNoteLine
	 * @see PDClientDeliveryNoteLine#loadInfo
	 * @see PDClientDeliveryNoteLine#store
	 * @see PDClientDeliveryNoteLine#create
	 * @see PDLTXSortSessionLocation#updateColumn
	 * @see PDLTXSortSessionLocContents#loadInfo
	 */
	@AbsTransactional(doCommit = true)
	public void processURIforSortDeviceScan(UniqueResidentialItem uri,
			long batchID, long clientID, long ltxSortSessionID,
			long ltxSortingStationID)
			throws ServerArchipelException {

		ScanProcedures scanProcedures = (ScanProcedures) Main
				.getBean(ScanProcedures.class);
		// The scan procedures are initialized before use because their per-dialog flag settings
		// are read later for the out-scan.
		scanProcedures.initialize(null);

		String sqlString = 
			" SELECT DECODE (CR.LAUNDRYSERVICESPARTICIPANT, 'Y', 1, 0 )"
			+" FROM CLIENT CL, CLIENTRESIDENT CR"
			+" WHERE CL.CLIENT_ID = CR.CLIENT_ID ";

		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("CL.CLIENT_ID", 1, clientID,
				9);

		// The participant flag is true only when the query returns 1; a missing row or non-numeric
		// result reads as -1, which counts as not participating.
		boolean isLaundryServicesParticipant = (ABSNumberUtils.toLong(
			pdClient.selectOneColumnGeneric(sqlString, sc), -1) == 1);
		
		PWBProcedures pwbProcedures = (PWBProcedures) Main
				.getBean(PWBProcedures.class);

		LTXSortSessionLocation ltxSortSessionLocation = null;
		Client client = null;
		DTOSortingLocations dto = null;

		ArrayList sortSessionLocationList = pdLTXSortSessionLocation
				.getCollectionForProcessSortDeviceScan(ltxSortSessionID,
						clientID, isLaundryServicesParticipant);

		if ((sortSessionLocationList != null)
				&& (!sortSessionLocationList.isEmpty())) {
			// Only the first location returned is used; any further matches are ignored.
			ltxSortSessionLocation = (LTXSortSessionLocation) sortSessionLocationList
					.get(0);

			int itemsInLocation = ltxSortSessionLocation.getItemsInLocation();

			// An existing location for this client only has its item count raised by one; no new
			// location is allocated.
			pdLTXSortSessionLocation.updateColumn("LTXSORTSESSIONLOCATION"
					, "ITEMSINLOCATION", ltxSortSessionLocation.getID()
					, itemsInLocation + 1);
			// recuperam DTO-ul clientului

			client = pdClient.getClientByID(clientID);
			pdClient.loadDetails(client);

		} else { // clientul nu are locatie asociata sesiunii, trebuie sa il
			// alocam locatie

			ArrayList dtoVSortingLocationList = pdLTXSortingStationLocation
					.getSortingstationLocationForSortDeviceScan(ltxSortingStationID);
			if ((dtoVSortingLocationList != null)
					&& (!dtoVSortingLocationList.isEmpty())) {

				// The first free station location returned is taken for this client.
				dto = (DTOSortingLocations) dtoVSortingLocationList.get(0);

				ArrayList clientList = new ArrayList();

				clientList = pdClient.getClientsInBatchForSortDeviceScan(-1, -1,
						clientID);

				if ((clientList != null) && (!clientList.isEmpty())) {

					client = (Client) clientList.get(0);

					ltxSortSessionLocation = pwbService
							.makeLTXSortSessionLocation(ltxSortSessionID, dto,
									client.getLegacyCode());

					// For a client outside laundry services the sort string is 80 'Z' characters,
					// so the location sorts after those of participating clients.
					if (!isLaundryServicesParticipant)						
						ltxSortSessionLocation.setSortString(
								ABSStringUtils.LeftPad("", 
								80, 'Z'));

					ltxSortSessionLocation.setItemsInLocation(1);

					pdLTXSortSessionLocation.create(ltxSortSessionLocation);

				}
			}
		}

		// If no session location existed and no free station location or client was found, client
		// and ltxSortSessionLocation are still null here and this line throws a
		// NullPointerException.
		LTXSortSessionLocContents ltxSortSessionLocContents = pwbService
				.makeLTXSortSessionLocContents(client,
						ltxSortSessionLocation.getID(), client.getCustomer()
								.getName());

		long ltxSortSessionLocContentsID = -1;
		try {
			// A lookup failure here is logged and swallowed on purpose: the ID stays -1, which
			// later steps take to mean the contents row must be created.
			ltxSortSessionLocContentsID = HelperService.getIDByCode(
					"LTXSORTSESSIONLOCCONTENTS",
					"LTXSORTSESSIONLOCCONTENTS_ID",
					"LTXSORTSESSIONLOCATION_ID", ltxSortSessionLocation.getID()
							, "CLIENT_ID", client.getID());
		} catch (ServerArchipelException sae) {
			ExceptionHandlerServer
					.handleWithLogOnly(sae,
							"LTXSORTSESSIONLOCCONTENTS not found for LTXSORTSESSIONLOCATION_ID="
									+ ltxSortSessionLocation.getID()
									+ " AND CLIENT_ID=" + client.getID()
									+ ". will create it");

		}

		// Only an existing contents row is loaded, so its saved delivery note and room replace the
		// values built above.
		if (ltxSortSessionLocContentsID != -1) {

			ltxSortSessionLocContents.setID(ltxSortSessionLocContentsID);
			pdLTXSortSessionLocContents.loadInfo(ltxSortSessionLocContents);
		}

		ClientDeliveryNote cdn = null;

		// A delivery note is made only when a client was resolved and its contents row is new or
		// has no note yet, so repeated scans for one client reuse the existing note instead of
		// creating a second one.
		if ((client != null)
				&& ((ltxSortSessionLocContentsID == -1) 
					|| ((ltxSortSessionLocContentsID != -1) 
						&&(ltxSortSessionLocContents.getClientDeliveryNote() == null)))) {

			Customer customer = client.getCustomer();

			pdCustomer.loadInfo(customer);
			customer.setPwbDeliveryDays(pdCustomer.getAllDeliveryDays(customer.
					getID(), 5));
			customer.setCustomerResidentialSettings (new CustomerResidentialSettings(customer.getID()));
			// The customer's residential settings are replaced by a freshly loaded copy for its ID
			// before the note is built.
			pdCustomerResidentialSettings.loadInfo (customer.getCustomerResidentialSettings());

			Batch batch = new Batch(batchID);

			pdBatch.loadInfo(batch);


			cdn = pwbProcedures.createClientDeliveryNote(batch, //Batch batch 
					 client, //Client client
					 null , //String customerReferenceString
					 null, //DateTimeUtils deliveryDate
					 null, // DateTimeUtils arriveDate
					 null, //DateTimeUtils delayedDate
					 0.0, //double weightInKg 
					 0.0, //double numberOfLinens
					 0, // int autoNumbering 
					 null,//TimeOfDay pickUpFromTime 
					 null,//TimeOfDay pickUpToTime
					 null, //String sendTo 
					 4, //int origin 
					 true, //boolean checkIfExists
					 false, //boolean showNumbering
					 false, //boolean showSubDueDays
					 getSession().getCurrentBusinessUnit(), //BusinessUnit currentBusinessUnit 
				     false //boolean LNDYTagPopup
					 );

			LTXSortingStationLocation ltxSortingStationLocation = null;

			ltxSortingStationLocation = dto != null ? new LTXSortingStationLocation(
					dto.getSortingStationLocationID())
					: null;

			if (ltxSortingStationLocation != null)
				pdLTXSortingStationLocation.loadInfo(ltxSortingStationLocation);

			// The box number is row * 10 + position, e.g. row 3, position 4 gives 34. A newly
			// allocated station location supplies row and position; otherwise the existing session
			// location's row and position codes are used, each read as 1 when it does not parse.
			cdn.setBoxNumber(ABSNumberUtils.toInt(ltxSortingStationLocation != null ? 
					ltxSortingStationLocation.getRow() * 10
							+ ltxSortingStationLocation.getPosition()
					:
					ABSNumberUtils.toInt(ltxSortSessionLocation.getRowCode(),1) * 10 
							+ ABSNumberUtils.toInt(ltxSortSessionLocation.getPositionCode(), 1),
						0));
			
			// The room comes from the contents row, which carries its stored value when an
			// existing row was loaded above.
			cdn.setRoomNumber(ltxSortSessionLocContents.getRoom());
						
			pdClientDeliveryNote.create(cdn);

			ltxSortSessionLocContents.setClientDeliveryNote(cdn);
			ltxSortSessionLocContents.setCustomerName(customer.getName());

			// A contents ID of -1 means no row was found, so it is inserted; otherwise the loaded
			// row is updated with the new note.
			if (ltxSortSessionLocContentsID == -1) {
				pdLTXSortSessionLocContents.create(ltxSortSessionLocContents);
			} else {
				pdLTXSortSessionLocContents.store(ltxSortSessionLocContents);
			}
		}
		if (uri != null) {

			// Items with an ID are sent through the regular out-scan; the product branch covers
			// items without an ID (-1 or below).
			if (uri.getID() > -1) {

				pwbProcedures = (PWBProcedures) Main
						.getBean(PWBProcedures.class);
				pwbProcedures.processURIForOUTSCAN(uri.getID(), batchID, true,
						null, false, false, scanProcedures
								.getShowFlagsPerDialog(20),
						false);
			} else if (uri instanceof UniqueResidentialItemProduct) {

				ClientDeliveryNoteLine cdnl = null;
				UniqueResidentialItemProduct urip = (UniqueResidentialItemProduct) uri;

				// When no note was created on this call, the line is looked up on the note already
				// attached to the contents row; that note must exist or getID throws.
				long cdnlID = pdClientDeliveryNoteLine
						.getUniqueClientDeliveryNoteLine(cdn == null ? ltxSortSessionLocContents
								.getClientDeliveryNote().getID()
								: cdn.getID() 
								, urip.getProduct()
										.getID(), urip.getSizeDefinition()
										.getID(), urip.getFinishingMethod()
										.getID());

				// Scanning a product with no item ID adds one to the counted-out quantity on the
				// note line for the same product, size and finishing method, and creates that line
				// with a count of 1 when none exists.
				if (cdnlID > 0) {

					cdnl = new ClientDeliveryNoteLine(cdnlID);

					pdClientDeliveryNoteLine.loadInfo(cdnl);
					cdnl.setQtyCountedOut(cdnl.getQtyCountedOut() + 1);

					pdClientDeliveryNoteLine.store(cdnl);
				} else {
					cdnl = new ClientDeliveryNoteLine();

					cdnl
							.setClientDeliveryNote(cdn == null ? ltxSortSessionLocContents
									.getClientDeliveryNote()
									: cdn);

					cdnl.setOrigin(4);
					cdnl.setProduct(urip.getProduct());
					cdnl.setSizeDefinition(urip.getSizeDefinition());
					cdnl.setFinishingMethod(urip.getFinishingMethod());
					cdnl.setQtyCountedOut(1);
					cdnl.setInvoiceBusinessUnit(pdProduct
							.getInvoiceBusinessUnit(client.getCustomer()
									.getID(), urip.getProduct().getID()));

					pdClientDeliveryNoteLine.create(cdnl);

				}
			}
		}
	}

	/**
	 * @see PDClientDeliveryNote#getCollectionForSort
	 * @see PDClientDeliveryNote#updateColumn
	 */
	@AbsTransactional(doCommit = true)
	public void sortClientDelNotesSortDevice(long batchID, long customerID,
			long routeID, int presortNumber, int sortOrder)
					throws ServerArchipelException {

		List notes = pdClientDeliveryNote.getCollectionForSort(batchID,
				customerID, routeID, presortNumber, sortOrder);

		// first shift all sequence numbers out of the way, then renumber from 1
		if (notes != null) {
			// First pass: every note's sequence number is raised by 10000 so the renumbering below
			// never writes a value another note of the set still holds. Example: notes at 3 and 1
			// become 10003 and 10001, then 1 and 2 in sort order.
			Iterator iter = notes.iterator();
			ClientDeliveryNote cdn = null;
			while (iter.hasNext()) {
				cdn = (ClientDeliveryNote) iter.next();
				pdClientDeliveryNote.updateColumn("CLIENTDELIVERYNOTE",
						"CLIENTDELIVERYNOTE_ID", cdn.getID(), "SEQUENCENUMBER",
						(cdn.getSequenceNumber() + 10000),
						2);
			}
		}

		int sequencenumber = 0;

		// Second pass: numbers are handed out from 1 in the order returned by
		// getCollectionForSort, so that query's ordering decides the final sequence. A null list
		// leaves every number untouched.
		if (notes != null) {
			Iterator iter = notes.iterator();
			ClientDeliveryNote cdn = null;
			while (iter.hasNext()) {
				cdn = (ClientDeliveryNote) iter.next();
				sequencenumber += 1;
				pdClientDeliveryNote.updateColumn("CLIENTDELIVERYNOTE",
						"CLIENTDELIVERYNOTE_ID", cdn.getID(), "SEQUENCENUMBER",
						sequencenumber, 2);
			}
		}
	}

	/**
	 * @see Main#getBean
	 * @see PWBProcedures#cancelSortDeviceScan
	 */
	@AbsTransactional(doCommit = true)
	public void cancelSortDeviceScan(long uriID) 
		throws ServerArchipelException {

		PWBProcedures pwbProcedures = (PWBProcedures) Main
				.getBean(PWBProcedures.class);

		pwbProcedures.cancelSortDeviceScan(uriID);
	}

	/**
	 * @see PDClient#getQuantitiesForSortDeviceScan
	 */
	public DTOSortBatchQuantities getQuantitiesForSortDeviceScan(
			long ltxSortingStationID, long customerID, long workStationID)
			throws ServerArchipelException {

		return pdClient.getQuantitiesForSortDeviceScan(ltxSortingStationID,
				customerID, workStationID);
	}

	/**
	 * @see PDLTXSortSessionLocation#releaseUnusedForSortDeviceScan
	 */
	@AbsTransactional(doCommit = true)
	public void releaseUnusedForSortDeviceScan(long ltxSortSessionID)
			throws ServerArchipelException {

		pdLTXSortSessionLocation.releaseUnusedForSortDeviceScan(ltxSortSessionID);
	}

	/**
	 * Find the flags associated with a residential unique item, if any
	 * 
	 * @param parentID - the uniqueResidentialItemID
	 * @see PDUniqueResidentialItemFlag#loadResidentialFlagsForWeb
	 */
	public List<UniqueResidentialItemFlag> loadResidentialFlagsForWeb(long parentID, 
			WebLanguagesDTO languages) throws ServerArchipelException {
		return pdUniqueResidentialItemFlag.loadResidentialFlagsForWeb(parentID, languages);
	}

	/**
	 * @see PDLTXSortingStationLocation#getAllSortingStationLocationsForDeviceScanInfo
	 */
	public List<DTOSortDeviceInfo> getAllSortingStationLocationsForDeviceScanInfo(
			long sortSessionID) throws ServerArchipelException {
		return (pdLTXSortingStationLocation
				.getAllSortingStationLocationsForDeviceScanInfo(sortSessionID));
	}

	public List<DTOResidentialItemScan> getScansForUniqueItem(long residentialItemID, long languageID) throws ServerArchipelException {
		return pdResidentialItemScan.getScansForUniqueItem(residentialItemID, languageID);
	}
}
