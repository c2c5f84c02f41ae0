package obvatia.bl.applicationaccess;

import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.UniqueCurtain;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.ors.OrLabelsPerWorkstation;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.scan.NonUniqueItem;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.dal.applicationaccess.PDAppServerCluster;
import obvatia.dal.applicationaccess.PDAppServerClusterContent;
import obvatia.dal.applicationaccess.PDLabelPrinter;
import obvatia.dal.applicationaccess.PDPrintQueue;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDDeliveryPoint;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.garment.PDReasonCode;
import obvatia.dal.ors.PDUniqueORPack;
import obvatia.dal.product.PDProduct;
import obvatia.dal.product.PDWashingProcess;
import obvatia.dal.scan.PDUniqueItemFlag;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class ApplicationAccessService extends GenericService {

	private PDLabelPrinter pdLabelPrinter;

	private PDPrintQueue pdPrintQueue;
	
	private PDUniqueItemFlag pdUniqueItemFlag;
	
	private PDProduct pdProduct;
	
	private PDUniqueORPack pdUniqueORPack;

	private PDCustomer pdCustomer;

	private PDDepartment pdDepartment;

	private PDDistributionPoint pdDistributionPoint;

	private PDReasonCode pdReasonCode;

	private PDAppServerClusterContent pdAppServerClusterContent;

	private PDAppServerCluster pdAppServerCluster;

	private PDDeliveryPoint pdDeliveryPoint;

	private PDWashingProcess pdWashingProcess;
	
	private DatabaseSettingsCache databaseSettingsCache;

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Creates and stores one print queue record for the given object, then either prints it on the
	 * server or attaches the label line for the caller to print. The casts below depend on
	 * labelTypePrintQueue matching the runtime type of po; a mismatch throws ClassCastException.
	 */
	public PrintQueue createPrinterQueueRecord(PersistentObject po, int labelTypePrintQueue, long labelPrinterID,
			long labelLayoutID, int quantity, Date issueDate, int garmentSequenceNumber, BusinessUnit invoiceBU,
			boolean freeOfCharge, boolean writeOrsLabelToAsciiFile) throws ServerArchipelException {
		// A null object returns null before any printer is loaded or any record is written.
		if (po == null) { return null; }

		WearerEmployment wearerEmployment = null;

		LabelPrinter labelPrinter = new LabelPrinter(labelPrinterID);
		pdLabelPrinter.load(labelPrinter);

		PrintQueue printQueue = new PrintQueue();
		printQueue.setLabelPrinter(labelPrinter);
		printQueue.setCreationDate(Timestamp.valueOf(LocalDateTime.now()));
		printQueue.setLabelLayout(new LabelLayout(labelLayoutID));
		printQueue.setLabelType(labelTypePrintQueue);
		printQueue.setQuantity(quantity);
		printQueue.setStationNumber(getSession().getWorkstationCode());
		printQueue.setBusinessUnit(getSession().getCurrentBusinessUnit());
		printQueue.setProcessed(false);
		printQueue.setInvoiceNumber(0L);
		printQueue.setIssueDate(issueDate);
		printQueue.setGarmentSequenceNumber(garmentSequenceNumber);
		// Type 1 is the default; pack and this label type switch it to 3 below.
		printQueue.setPrintQueueType(1);
		
		// The status is 1 when free of charge and 0 otherwise.
		if (freeOfCharge) {
			printQueue.setStatus(1);
		} else {
			printQueue.setStatus(0);
		}
		
		Customer customer = null;
		UniqueItemPool ui = null;
		
		switch (labelTypePrintQueue) {
			case 1:
				// In case of a pool ITEM, another label is required for each item...
				// => print queue entry is one for one.

				UniqueItem uniqueItem = (UniqueItem) po.makeCopy();
				
				if (uniqueItem instanceof UniqueItemNonPool) {
					wearerEmployment = (WearerEmployment) ((UniqueItemNonPool) uniqueItem).getWearerEmployment().makeCopy();
					customer = wearerEmployment.getWearer().getCustomer();
				}

				if (uniqueItem instanceof UniqueItemPool) { 
					customer = uniqueItem.getRelatedCustomer();
				}
				
				printQueue.setUniqueItem(uniqueItem);
				printQueue.setProduct(uniqueItem.getProduct());
				printQueue.setSizeDefinition(uniqueItem.getSizeDefinition());
				printQueue.setReasonCode(uniqueItem.getUniqueItemFixedInfo() != null ? uniqueItem.getUniqueItemFixedInfo().getReasonCode() : null);
				printQueue.setCustomerOwned(uniqueItem.isCustomerOwned());

				// Remove the flag of automatic flag 21 from the item, if that flag exists.
				
				Flag flag = null;
				
				// A failed flag lookup is ignored so the label is still queued; the flag is then
				// left on the item.
				try {
					flag = garmentService.getFlagForAutomaticFlagID(21L);
				} catch (Exception e) { 
					// ignore any exception
				}
				
				if (flag != null) { pdUniqueItemFlag.removeUniqueItemFlagForFlag(uniqueItem.getID(), flag.getID()); }
				
				break;
				
			case 2:
				// Pass the wearer employment that concerns the transaction.

				if (po instanceof UniqueItemNonPool){
					wearerEmployment = (WearerEmployment) ((UniqueItemNonPool) po).getWearerEmployment().makeCopy();
					// Case 2 never sets a product, so this invoiceBU is what the final else branch
					// stores as the invoiced business unit.
					invoiceBU = pdProduct.getInvoiceBusinessUnit(wearerEmployment.getWearer().getCustomer().getID(), ((UniqueItemNonPool) po).getProduct().getID());
					printQueue.setCustomerOwned(((UniqueItemNonPool) po).isCustomerOwned());
				} else if (po instanceof NonUniqueItem) {
					wearerEmployment = (WearerEmployment) ((NonUniqueItem) po).getWearerInventory().getWearerEmployment().makeCopy();
					invoiceBU = pdProduct.getInvoiceBusinessUnit(wearerEmployment.getWearer().getCustomer().getID(), ((NonUniqueItem) po).getWearerInventory().getProduct().getID());

					ReasonCode reasonCode = ((NonUniqueItem) po).getReasonCode();					
					printQueue.setReasonCode(reasonCode);
					
					printQueue.setCustomerOwned(reasonCode.getInventoryTrigger() == 9);
				} else if (po instanceof WorkOrderLine) {
					WorkOrderLine workOrderLine = (WorkOrderLine) po;
					wearerEmployment = (WearerEmployment) workOrderLine.getWorkOrder().getWearerEmployment().makeCopy();
					printQueue.setCustomerOwned(workOrderLine.getReasonCode().getInventoryTrigger() == 9);
				} else if (po instanceof WearerEmployment) {
					wearerEmployment = (WearerEmployment) po.makeCopy();
				} else {
					// Only non-pool items, non-unique items, work order lines and wearer
					// employments can get this label type.
					throw new ServerArchipelException(getResourceBundle().getString("msgName_labels_can_be"), "");
				}

				// Every accepted branch sets wearerEmployment, so the customer always comes from
				// its wearer.
				customer = wearerEmployment.getWearer().getCustomer();
				break;

			case 3:
				WorkOrderLine workOrderLine = (WorkOrderLine) po;
				wearerEmployment = (WearerEmployment) workOrderLine.getWorkOrder().getWearerEmployment().makeCopy();
				customer = wearerEmployment.getWearer().getCustomer();

				printQueue.setProduct(workOrderLine.getProduct());
				printQueue.setSizeDefinition(workOrderLine.getSizeDefinition());
				printQueue.setReasonCode(workOrderLine.getReasonCode());
				printQueue.setCustomerOwned(workOrderLine.getReasonCode().getInventoryTrigger() == 9);
				break;

			case 4: 
				NonUniqueItem nonUniqueItem = (NonUniqueItem) po;
				wearerEmployment = (WearerEmployment) nonUniqueItem.getWearerInventory().getWearerEmployment().makeCopy();
				customer = wearerEmployment.getWearer().getCustomer();
				
				printQueue.setProduct(nonUniqueItem.getWearerInventory().getProduct());
				printQueue.setSizeDefinition(nonUniqueItem.getWearerInventory().getSizeDefinition());
				// The item's own issue date and sequence number replace the values passed in.
				printQueue.setIssueDate(nonUniqueItem.getIssueDate());
				printQueue.setGarmentSequenceNumber(nonUniqueItem.getSequenceNumber());
				// The reason code's info is loaded before its inventory trigger is read below.
				pdReasonCode.loadInfo(nonUniqueItem.getReasonCode());
				printQueue.setReasonCode(nonUniqueItem.getReasonCode());
				
				printQueue.setCustomerOwned(nonUniqueItem.getReasonCode().getInventoryTrigger() == 9);
				break;
				
			// Types 6, 7 and 9 fall through to the same pool pack handling.
			case 6:

			case 7:
				
			case 9:
				
				// In case of a pool ITEM, another label is required for each item...
				// => print queue entry is one for one.

				ui = (UniqueItemPool) po.makeCopy();
				printQueue.setUniqueItem(ui);
				printQueue.setProduct(ui.getProduct());
				printQueue.setSizeDefinition(ui.getSizeDefinition());
				printQueue.setPrintQueueType(3);
				
				int settingPackLabelPrinting = 0;
				try {
					// If the setting is missing or the lookup fails, the value stays 0 and the
					// pack's customer, department and distribution point are not loaded.
					settingPackLabelPrinting = systemSettingsAndModulesMgr.getIntSettingValue("PACKLABELPRINTING");
				} catch (Exception e) {
					ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
					// don't print pack labels if setting isn't found
					settingPackLabelPrinting = 0;
				}
				
				if (settingPackLabelPrinting > 0) {
				    /*
					   	Load Customer, Department and DistributionPoint of the pack
				     */ 
					ArrayList<PersistentObject> al = pdUniqueORPack.getCustDepDistribPointForUniqueORPack(ui.getID());
					 
					DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd/MM/yyyy hh:mm:ss");
					if (databaseSettingsCache.isScansExtraloggingEnabled()) {
						ExceptionHandlerServer.addToLog("10. before loading dep/dip  TIME: " + LocalDateTime.now().format(formatter));				
					}
					// The list is read as customer, department and distribution point at indexes
					// 0, 1 and 2.
					if (al != null && !al.isEmpty()) {
						customer = (Customer) al.get(0);
						pdCustomer.loadInfo(customer);
						Department dep = (Department) al.get(1);
						pdDepartment.loadInfo(dep);
						DistributionPoint dp = (DistributionPoint) al.get(2);
						pdDistributionPoint.load(dp);
						// The loaded department is linked to the distribution point before the
						// point is set on the item, so the label sees both.
						dp.setDepartment(dep);
						ui.setDistributionPoint(dp);
						if (databaseSettingsCache.isScansExtraloggingEnabled()) {
							ExceptionHandlerServer.addToLog("10. after loading dep/dip  TIME: " + LocalDateTime.now().format(formatter));				
						}
					}
				}
				break;

			case 10:
				OrLabelsPerWorkstation or = (OrLabelsPerWorkstation) po;

				// use the finishing method code as the product ABC code
				or.getProduct().setABCCode(or.getFinishingMethod().getCode());
				// use the finishing method description as the product legacy code
				or.getProduct().setLegacyProductCode(or.getFinishingMethod().getDescription(getSession().getCurrentLanguage()).getDescription());
				
				// This label type is not tied to a unique item.
				printQueue.setUniqueItem(null);
				printQueue.setProduct(or.getProduct());
				printQueue.setSizeDefinition(or.getSize());
				printQueue.setPrintQueueType(3);
				printQueue.setSterilizationRun(or.getSterilizationRun());
				printQueue.setFinishingMethod(or.getFinishingMethod());
				break;
				
			case 11:

				UniqueCurtain uniqueCurtain = (UniqueCurtain) po.makeCopy();
				customer = uniqueCurtain.getDistributionPoint().getDepartment().getCustomer();

				// A separate distribution point is loaded, and only its number and description are
				// copied onto the curtain's point.
				DistributionPoint dp = new DistributionPoint(uniqueCurtain.getDistributionPoint().getID());
				
				pdDistributionPoint.loadDepartmentInfo(dp);

				uniqueCurtain.getDistributionPoint().setDistributionPointNumber(dp.getDistributionPointNumber());
				uniqueCurtain.getDistributionPoint().setDescription(dp.getDescription());
				uniqueCurtain.getDistributionPoint().setDeliveryPoint(pdDeliveryPoint.getDeliveryPointForDistribPoint(uniqueCurtain.getDistributionPoint().getID()));
				pdDeliveryPoint.loadInfo(uniqueCurtain.getDistributionPoint().getDeliveryPoint());

				if (uniqueCurtain.getWashingProcess() != null) {
					pdWashingProcess.loadInfo(uniqueCurtain.getWashingProcess());
				}
				
				printQueue.setUniqueCurtain(uniqueCurtain);
				// Case 11 sets no product either, so without a passed invoiceBU the session's
				// business unit becomes the invoiced one.
				if (invoiceBU == null) { invoiceBU = getSession().getCurrentBusinessUnit();	}
				break;

			default:
				break;
		}

		// The invoiced BU for the printqueue is determined on customer and product level
		// when a product is set.
		if (customer != null && printQueue.getProduct() != null) {
			printQueue.setInvoicedBusinessUnit(pdProduct.getInvoiceBusinessUnit(customer.getID(), printQueue.getProduct().getID(), true, false));
		} else if (customer == null && printQueue.getProduct() != null) {
			// With a product but no customer (for example type 10), the lookup uses -1 as the
			// customer ID.
			printQueue.setInvoicedBusinessUnit(pdProduct.getInvoiceBusinessUnit(-1L, printQueue.getProduct().getID(), true, false));
		} else {
			// Without a product, the caller's invoiceBU is used as given, which may be null.
			printQueue.setInvoicedBusinessUnit(invoiceBU);
		}
		
		printQueue.setCustomer(customer);
		printQueue.setWearerEmployment(wearerEmployment);
		// The record is stored before printing so that the printing step and the reason code
		// update below can use its ID.
		printQueue.setID(pdPrintQueue.create(printQueue));

		// Types 6, 7, 9 and 10 ignore the printer's generate-print-file setting; only
		// writeOrsLabelToAsciiFile decides whether the server prints.
		if (printQueue.getLabelType() == 9 || printQueue.getLabelType() == 6
				|| printQueue.getLabelType() == 10 || printQueue.getLabelType() == 7) {
			if (writeOrsLabelToAsciiFile) {
				Main.getBean(LabelPrintersManager.class).printLabelOnServer(printQueue, labelPrinter);
			} else {
				StringBuilder sb = getLineToPrintLabel(printQueue);
				printQueue.setStringBuilderToPrint(sb);
			}
		} else {
			// When the printer generates a print file, the label line is always built, whatever
			// writeOrsLabelToAsciiFile says.
			if (labelPrinter.getGeneratePrintFile() == 1) {
				StringBuilder sb = getLineToPrintLabel(printQueue);
				printQueue.setStringBuilderToPrint(sb);
			} else {
				if (writeOrsLabelToAsciiFile) {
					getBean(LabelPrintersManager.class).printLabelOnServer(printQueue, labelPrinter);
				} else {
					StringBuilder sb = getLineToPrintLabel(printQueue);
					printQueue.setStringBuilderToPrint(sb);
				}
			}
		}

		if (printQueue.getReasonCode() == null) {
			long rcID = pdReasonCode.getDefaultReasonForLabeling();
			
			if (rcID > 0) {
				printQueue.setReasonCode(new ReasonCode(rcID));
				// The record already exists, so the default reason code is written to its column
				// directly. When rcID is not positive, the record keeps no reason code.
				pdPrintQueue.updateColumn("PrintQueue", "ReasonCode_ID", printQueue.getID(), rcID);
			}
		}

		return printQueue;
	}

	 /*
	  * Updates the status of the cluster content of the master application server of the process's cluster
	  */
	public void updateAppServerClusterContentStatus(PlantProcess plantProcess) throws ServerArchipelException {

		// -1 means no master server; the method returns without storing when there is no cluster
		// or no master.
		long masterAppServerId = -1;
		if (plantProcess.getAppServerCluster() != null) {
			pdAppServerCluster.loadInfo(plantProcess.getAppServerCluster());
			if (plantProcess.getAppServerCluster().getMasterApplicationServer() != null) {
				masterAppServerId = plantProcess.getAppServerCluster().getMasterApplicationServer().getID();
			}
		}
		if (masterAppServerId <= 0) { return; }
		AppServerClusterContent appServerClusterContent = new AppServerClusterContent(masterAppServerId);
		appServerClusterContent.setAppServerCluster(plantProcess.getAppServerCluster());
		appServerClusterContent.setActualStatus(4);
		// Any failure while storing is swallowed, so the caller never sees it.
		try {
			pdAppServerClusterContent.store(appServerClusterContent);
		} catch (Exception e) {}
	}
	
	/*
	 * Sends the given files by e-mail for the document type
	 */	
	public void sendEmail(Plant plant, List<String> listFilesToSend, int docType) throws ServerArchipelException {
		// Sending is delegated to the SendDocumentsByEmail bean.
		Main.getBean(SendDocumentsByEmail.class).sendEmailForDocType(plant, listFilesToSend, docType);
	}
}
