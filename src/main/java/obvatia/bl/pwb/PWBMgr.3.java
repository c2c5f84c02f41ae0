package obvatia.bl.pwb;

import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.LabelPrinter;
import obvatia.bl.applicationaccess.PrintQueueResidentialItem;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.PDLabelPrinter;
import obvatia.dal.garment.PDFlag;
import obvatia.dal.garment.PDLabelLayout;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.product.PDProduct;
import obvatia.dal.pwb.PDCustomerResidentialSettings;
import obvatia.dal.pwb.PDResidentialItemScan;
import obvatia.dal.pwb.PDTouchScreenPage;
import obvatia.dal.pwb.PDUniqueResidentialItem;
import obvatia.dal.pwb.PDUniqueResidentialItemFlag;
import obvatia.dal.pwb.PDUniqueResidentialItemProduct;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.InvalidWorkstationException;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class PWBMgr extends GenericManager implements IPWBMgr {

	private PDUniqueResidentialItem pdUniqueResidentialItem;
	private PDUniqueResidentialItemProduct pdUniqueResidentialItemProduct;
	private PDCustomerResidentialSettings pdCustomerResidentialSettings;
	private PDBusinessUnit pdBusinessUnit;
	private PDResidentialItemScan pdResidentialItemScan;
	private PDUniqueResidentialItemFlag pdUniqueResidentialItemFlag;
	private PDTouchScreenPage pdTouchScreenPage;
	private PDProduct pdProduct;
	private PDLabelPrinter pdLabelPrinter;
	private PDLabelLayout pdLabelLayout;
	private PDFlag pdFlag;
	private ServerSessionMgr serverSessionMgr;
	private AppServerCache appServerCache;


	/**
	 * Looks up the item by ID code within a temporary session bound to the business unit that
	 * prints labels for this customer and product, then queues a reprint at the given station.
	 * Throws when no item with that code is found.
	 */
	@Override
	public PrintQueueResidentialItem reprintLabelForUniqueResidentialItemWEB(String idCodeStr, Customer customer, Product product, String stationNumber) throws ServerArchipelException {
		UniqueResidentialItemProduct urip = null;
		BusinessUnit bu = calculateBusinessUnitForPrintingLabels(customer, product);
		Session dummySession = serverSessionMgr.createDummySession(bu.getPlant());
		try {
			// look the item up within a session bound to the printing business unit
			ServerSessionMgr.startNestedSession(dummySession);
			dummySession.setBusinessUnit(bu);
			urip = (UniqueResidentialItemProduct) getUniqueResidentialItem(idCodeStr);
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			ServerSessionMgr.endNestedSession();
		}
		if (urip == null) {
			throw new ServerArchipelException(getResourceBundle("PWB_Res").getString("ID_Code") + " " + idCodeStr + " " + getResourceBundle("PWB_Res").getString("msghas_not_been_found_"), "");
		}
		// The lookup failure was already handled in the catch, so a null here means the item is
		// unknown or could not be loaded.
		return reprintLabelWEB(urip.getID(), stationNumber);
	}

	@Override
	public PersistentObject getUniqueResidentialItem(String idCodeStr) throws ServerArchipelException {
		return pwbService.getUniqueResidentialItem(idCodeStr);
	}	

	/**
	 * Same lookup as the single-argument form, but run within a temporary session set to the given
	 * business unit. Errors are handled and null is returned.
	 */
	@Override
	public PersistentObject getUniqueResidentialItem(String idCodeStr, long businessUnitID) throws ServerArchipelException {
		PersistentObject uri = null;
		BusinessUnit bu = new BusinessUnit(businessUnitID);
		pdBusinessUnit.loadInfo(bu);
		Session dummySession = serverSessionMgr.createDummySession(bu.getPlant());
		try {
			ServerSessionMgr.startNestedSession(dummySession);
			dummySession.setBusinessUnit(bu);
			uri = getUniqueResidentialItem(idCodeStr);
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			ServerSessionMgr.endNestedSession();
		}
		return uri;
	}

	@Override
	public List<Product> getAllProductsPerCustomerForResidentialItems(long customerID) throws ServerArchipelException {
		return pdProduct.getAllProductsPerCustomerForResidentialItems(customerID);
	}

	@Override
	public List<Product> getAllProductsPerClientForResidentialItems(long clientID) throws ServerArchipelException {
		return pdUniqueResidentialItem.getAllProductsPerClientForResidentialItems(clientID);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public List<PrintQueueResidentialItem> createUniqueResidentialItems(UniqueResidentialItemProduct urip, int times, boolean createClientDeliveryNote, long labelLayoutID, boolean userSaysToInvoice, boolean userSaysToChargePatching) throws ServerArchipelException {
		List<PrintQueueResidentialItem> posToPrint = new ArrayList<PrintQueueResidentialItem>();
		ArrayList al = new ArrayList();
		try {
			long clientDeliveryNoteID = -1;
			ClientDeliveryNote cdn = null;
			Batch batch = null;
			// One batch and one client delivery note are shared by all copies created in this
			// call. A null batch aborts before any item is created.
			if (createClientDeliveryNote) {
				batch = pwbService.getNextBatchForLabels(urip.getBusinessunit().getID());
				if (batch == null) {
					throw new Exception(getResourceBundle("PWB_Res").getString("cannotGenerateBatch"));
				}
				cdn = pwbService.getClientDeliveryNoteForLabels(batch, urip.getClient(), urip.getBusinessunit(), urip.getProduct());
				clientDeliveryNoteID = cdn.getID();
			}
			LabelLayout codeLabelLayout = null;
			LabelPrinter codeLabelPrinter = null;
			if (labelLayoutID > 0) {
				codeLabelLayout = new LabelLayout(labelLayoutID);
				pdLabelLayout.loadInfo(codeLabelLayout);
				// A configured printer is resolved per layout and workstation, so a session
				// without a workstation is rejected before any item is created.
				if (getSession().getWorkstation() == null) {
					throw new InvalidWorkstationException();
				}
				codeLabelPrinter = pdLabelPrinter.getConfiguredLabelPrinter(codeLabelLayout.getID(), getSession().getWorkstation().getID());
			}
			for (int i = 0; i < times; i++) {
				urip.setBusinessunit(pdBusinessUnit.getBusinessUnitCodeAndDesc(urip.getBusinessunit().getID()));
				// A fresh primary ID is generated for every copy; urip is reused as the template,
				// so each pass overwrites the ID code of the previous one.
				String primaryID = scanService.generateIdCodeBU(5, urip.getBusinessunit().getID(), urip.getBusinessunit().getCode());
				urip.setPrimaryid(primaryID);
				// The ID is reset to -1 before create so each pass inserts a new row instead of
				// reusing the previous copy's ID; create's return value then becomes the item's
				// ID.
				urip.setID(-1);
				urip.setID(pdUniqueResidentialItem.create(urip));
				al.clear();
				al.add(urip);

				for (int j = 0; j < al.size(); j++) {
					UniqueResidentialItem uniqueItem = (UniqueResidentialItem) al.get(j);
					// With no explicit layout, the layout comes from the customer's residential
					// settings for the item just created, and the printer is looked up for this
					// workstation. Here the workstation is not checked for null, unlike the
					// explicit-layout branch.
					if (labelLayoutID <= 0) {
						codeLabelLayout = pdCustomerResidentialSettings.getCodeLabelLayoutForResidentialItem(uniqueItem.getID(), false);
						codeLabelPrinter = pdLabelPrinter.getConfiguredLabelPrinter(codeLabelLayout.getID(), getSession().getWorkstation().getID());
					}
					posToPrint.add(applicationAccessService.createResidentialPrinterQueueRecord(uniqueItem, codeLabelPrinter.getID(), codeLabelLayout.getID(), clientDeliveryNoteID, 1, false, userSaysToInvoice, userSaysToChargePatching));
					if (urip.getProduct() != null) {
						// A scan of transaction type 34 is logged only for items that have a
						// product; its route comes from the delivery note when one was created.
						ResidentialItemScan ris = new ResidentialItemScan(getSession().toUserSession(), urip, cdn != null ? cdn.getRoute() : null, new TransactionType(34L));
						if (createClientDeliveryNote) {
							ris.setBatch(batch);
							ris.setBatchNumber(batch.getBatchNumber());
							ris.setClientDeliveryNoteNumber(cdn.getNoteNumber());
						}
						pdResidentialItemScan.create(ris);
					}
				}
			}
		} catch(Exception e) {
			// Any failure is passed to the handler and the list built so far is returned, so
			// callers may receive fewer records than times.
			ExceptionHandlerServer.handle(e);
		}
		return posToPrint;
	}

	@AbsTransactional(doCommit = true)
	@Override
	public List<PrintQueueResidentialItem> createUniqueResidentialItemsForWeb(UniqueResidentialItemProduct urip, int times, boolean createClientDeliveryNote, long labelPrinterID, long labelLayoutID, String stationNumber) throws ServerArchipelException {
		List<PrintQueueResidentialItem> posToPrint = null;
		try {
			String BUCODE = urip.getBusinessunit().getCode();
			posToPrint = new ArrayList<PrintQueueResidentialItem>();
			long clientDeliveryNoteID = -1;
			ClientDeliveryNote cdn = null;
			Batch batch = null;
			if (createClientDeliveryNote) {
				batch = pwbService.getNextBatchForLabels(urip.getBusinessunit().getID());
				if (batch == null) {
					throw new Exception(getResourceBundle("PWB_Res").getString("cannotGenerateBatch"));
				}
				cdn = pwbService.getClientDeliveryNoteForLabels(batch, urip.getClient(), urip.getBusinessunit(), urip.getProduct());
				clientDeliveryNoteID = cdn.getID();
			}

			LabelLayout codeLabelLayout = null;
			LabelPrinter labelPrinter = new LabelPrinter(labelPrinterID);
			pdLabelPrinter.load(labelPrinter);
			for (int i = 0; i < times; i++) {
				String primaryID = scanService.generateIdCodeBU(5, urip.getBusinessunit().getID(), BUCODE);
				urip.setPrimaryid(primaryID);
				urip.setID(-1);
				urip.setID(pdUniqueResidentialItem.create(urip));

				UniqueResidentialItem uniqueItem = urip;
				// The lookup happens only on the first pass: labelLayoutID is overwritten with the
				// resolved layout, so later copies reuse it without another query.
				if (labelLayoutID == -1) {
					codeLabelLayout = pdCustomerResidentialSettings.getCodeLabelLayoutForResidentialItem(uniqueItem .getID(), false);
					labelLayoutID = codeLabelLayout.getID();
				}
				posToPrint.add(applicationAccessService.createResidentialPrinterQueueRecordFromWeb(uniqueItem, labelPrinter.getID(), labelLayoutID, clientDeliveryNoteID, 1, stationNumber));
				if (urip.getProduct() != null) {
					ResidentialItemScan ris = new ResidentialItemScan(getSession().toUserSession(), urip, cdn != null ? cdn.getRoute() : null, new TransactionType(34L));
					if (createClientDeliveryNote) {
						ris.setBatch(batch);
						ris.setBatchNumber(batch.getBatchNumber());
						ris.setClientDeliveryNoteNumber(cdn.getNoteNumber());
					}
					pdResidentialItemScan.create(ris);
				}
				// Every item created from the web also gets an assigned-by-customer flag.
				pwbService.createAssignedByCustomerFlag(urip.getID());
			}
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		return posToPrint;
	}

	@AbsTransactional(doCommit = true)
	@Override
	public void updateResidentialItem(PersistentObject obj) throws ServerArchipelException {
		Date today = Date.valueOf(LocalDate.now());
		UniqueResidentialItemProduct uri = (UniqueResidentialItemProduct) obj;
		UniqueResidentialItemProduct oldurip = new UniqueResidentialItemProduct(obj.getID());
		try {
			// A load failure is treated as "no product linked yet", which makes the item count as
			// new below.
			pdUniqueResidentialItemProduct.loadInfo(oldurip, false);
		} catch (Exception ex) {
			oldurip = null;
		}
		boolean productChanged = false;
		boolean sizeChanged = false;
		if (oldurip == null) {
			productChanged = uri.getProduct() != null;
			sizeChanged = uri.getSizeDefinition() != null;
		} else {
			// Removing the product or size counts as a change.
			if (uri.getProduct() == null) {
				productChanged = true;
			} else {
				productChanged = oldurip.getProduct().getID() != uri.getProduct().getID();
			}
			if (uri.getSizeDefinition() == null) {
				sizeChanged = true;
			} else {
				sizeChanged = oldurip.getSizeDefinition().getID() != uri.getSizeDefinition().getID();
			}
		}
		boolean updateClientDeliveryNoteLine = false;
		// The delivery note line is touched only when product, size and finishing are all set and
		// one of them differs from the stored values.
		if (uri.getProduct() != null && uri.getSizeDefinition() != null && uri.getFinishingMethod() != null) {
			if (productChanged || sizeChanged) {
				updateClientDeliveryNoteLine = true;
			} else {
				if (oldurip != null) {
					updateClientDeliveryNoteLine = (oldurip.getFinishingMethod() == null || uri.getFinishingMethod().getID() != oldurip.getFinishingMethod().getID());
				} else {
					updateClientDeliveryNoteLine = true;
				}
			}
		}
		if (uri.getProduct() != null) {
			// The first product link is created with today's assign date; later edits store over
			// the existing link.
			if (oldurip == null) {
				//When a product is associated for the first time
				uri.setAssignDate(today);
				pdUniqueResidentialItemProduct.create(uri);
			} else {
				pdUniqueResidentialItemProduct.store(uri);
			}
		}
		uri.setLastChangeDate(today);
		// An item in status 20 that now has any production data moves to status 10, and the
		// previous status is kept as last status.
		if (uri.getStatus().getCode().equals("20") && (uri.getProduct() != null || uri.getSizeDefinition() != null || uri.getFinishingMethod() != null)) {
			Status statusInCirc = new Status(appServerCache.getStatusID("UR", "10", getSession().getLocale()));
			uri.setLastStatus(uri.getStatus());
			uri.setStatus(statusInCirc);
			uri.setStatusChangeDate(Timestamp.valueOf(LocalDateTime.now()));
		}
		pdUniqueResidentialItem.store(uri);
		ClientDeliveryNoteLine cdnl = null;
		if (updateClientDeliveryNoteLine) {
			PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
			cdnl = pwbProcedures.updateProductionInfoForResidentialItem(uri.getID(), uri.getProduct(), uri.getSizeDefinition(), uri.getFinishingMethod());
		}
		if (uri.getProduct() != null && uri.getSizeDefinition() != null) {
			long transactionTypeID = -1;
			// The transaction type reflects the most significant change. A product change (81)
			// outranks a size change (82); otherwise 80 is used.
			if (productChanged) {
				transactionTypeID = 81L;
			} else if (sizeChanged) {
				transactionTypeID = 82L;
			} else {
				transactionTypeID = 80L;
			}
			ResidentialItemScan scan = uri.makeScan(getSession().toUserSession(), new TransactionType(transactionTypeID));
			if (cdnl != null) {
				// This dereferences the note and its batch before the null check on the next line,
				// so a line without a delivery note fails here.
				scan.setBatchNumber(cdnl.getClientDeliveryNote().getBatch().getBatchNumber());
				scan.setClientDeliveryNoteNumber(cdnl.getClientDeliveryNote() != null ? cdnl.getClientDeliveryNote().getNoteNumber() : null);
				scan.setBatch(cdnl.getClientDeliveryNote().getBatch());
				scan.setClientDeliveryNoteLine(cdnl);
			} else {
				scan.setBatchNumber(null);
				scan.setClientDeliveryNoteNumber(null);
				scan.setBatch(null);
				scan.setClientDeliveryNoteLine(null);
			}
			pdResidentialItemScan.create(scan);
		}
	}

	@Override
	public List<FinishingMethod> getAllFinishingMethods(long product_ID, long sizeDefinition_ID, long client_ID) throws ServerArchipelException {
		return pdUniqueResidentialItem.getAllFinishingMethods(product_ID, sizeDefinition_ID, client_ID);
	}

	@Override
	public List<UniqueResidentialItemFlag> getAllUniqueResidentialItemFlags(long uniqueResidentialItemID, boolean justActive) throws ServerArchipelException {
		return pdUniqueResidentialItemFlag.loadAll(uniqueResidentialItemID, justActive);
	}

	@Override
	public boolean areFlagsForWebAvailable() throws ServerArchipelException {
		return pdFlag.areFlagsForWebAvailable();
	}

	@AbsTransactional(doCommit = true)
	@Override
	public void storeAllUniqueResidentialItemFlags(long uniqueResidentialItemID, List flags) throws ServerArchipelException {
		pdUniqueResidentialItemFlag.storeAll(uniqueResidentialItemID, flags);
	}

	@Override
	public LabelLayout getCodeLabelLayoutForResidentialItem(long residentialItemID, boolean isRag) throws ServerArchipelException {
		return pdCustomerResidentialSettings.getCodeLabelLayoutForResidentialItem(residentialItemID, isRag);
	}

	@Override
	public List<UniqueResidentialItemProduct> getAllUniqueResidentialItemProducts(long client_ID, long product_ID) throws ServerArchipelException {
		return pdUniqueResidentialItemProduct.getAllUniqueResidentialItemProducts(client_ID, product_ID);
	}

	@Override
	public List<UniqueResidentialItem> getAllUniqueResidentialItems(long client_ID) throws ServerArchipelException {
		return pdUniqueResidentialItemProduct.getAllUniqueResidentialItems(client_ID);
	}

	@Override
	public long getUniqueResidentialItemID(String idCodeStr) throws ServerArchipelException {
		return pdUniqueResidentialItem.getUniqueResidentialItemID(idCodeStr);
	}

	@Override
	public long getUniqueResidentialItemID(String idCodeStr, boolean checkBU) throws ServerArchipelException {
		return pdUniqueResidentialItem.getUniqueResidentialItemID(idCodeStr, checkBU);
	}

	/**
	 * Replaces the primary or secondary ID code, generating one when isGenerate is set. Items with
	 * product and size get two scans: type 90 for the old code and type 91 for the new one.
	 */
	@AbsTransactional(doCommit = true)
	@Override
	public String changeIDCode(UniqueResidentialItem uniqueResidentialItem, String newIDCode, boolean isPrimary, boolean isGenerate) throws ServerArchipelException {
		if (isGenerate) {
			newIDCode = pwbService.generateIdCode(5);
		}
		pdUniqueResidentialItem.changeUniqueItemIDCode(uniqueResidentialItem.getID(), newIDCode, isPrimary);
		UniqueResidentialItemProduct p = null;
		if (uniqueResidentialItem instanceof UniqueResidentialItemProduct) {
			p = (UniqueResidentialItemProduct) uniqueResidentialItem;
		}
		// scan recorded with the old code
		if (p != null && p.getProduct() != null && p.getSizeDefinition() != null) {
			// This scan is built before the in-memory code is updated, so it carries the old code.
			ResidentialItemScan scan = p.makeScan(getSession().toUserSession(), new TransactionType(90L));
			pdResidentialItemScan.create(scan);
		}
		if (isPrimary) {
			uniqueResidentialItem.setPrimaryid(newIDCode);
		} else {
			uniqueResidentialItem.setSecondaryid(newIDCode);
		}
		UniqueResidentialItemProduct p1 = null;
		if (uniqueResidentialItem instanceof UniqueResidentialItemProduct) {
			p1 = (UniqueResidentialItemProduct) uniqueResidentialItem;
		}
		// scan recorded with the new code, one second later than the old one
		if (p1 != null && p1.getProduct() != null && p1.getSizeDefinition() != null) {
			ResidentialItemScan newScan = p1.makeScan(getSession().toUserSession(), new TransactionType(91L));
			// The new-code scan is stamped one second ahead so it sorts after the old-code scan.
			// For example, if the clock reads 1000 ms, it gets 2000 ms.
			newScan.setScanTimestamp(new Timestamp(System.currentTimeMillis() + 1000));
			pdResidentialItemScan.create(newScan);
		}
		return newIDCode;
	}

	@Override
	public String getPrimaryOrSecondaryID(long id, boolean primary) throws ServerArchipelException {
		return pdUniqueResidentialItem.getPrimaryOrSecondaryID(id, primary);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public void addSecondaryID(UniqueResidentialItem uniqueResidentialItem, String newIDCode, boolean isGenerate) throws ServerArchipelException {
		// When isGenerate is set, the passed code is ignored and a newly generated one is stored.
		if (isGenerate) {
			newIDCode = pwbService.generateIdCode(5);
		}
		pdUniqueResidentialItem.addSecondaryID(uniqueResidentialItem.getID(), newIDCode);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public List<PrintQueueResidentialItem> reprintLabels(List<UniqueResidentialItem> uris, long workstation_ID, long labelLayoutID) throws ServerArchipelException {
		// -1 is passed in the printer position, leaving the printer to be resolved from the
		// workstation and layout.
		return pwbService.reprintLabels(uris, workstation_ID, -1L, labelLayoutID);
	}

	@Override
	public int getMaxPageNumber(int app) throws ServerArchipelException {
		return pdTouchScreenPage.getMaxPageNumber(app);
	}

}
