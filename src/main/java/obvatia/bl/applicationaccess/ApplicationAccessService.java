package obvatia.bl.applicationaccess;

import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.ServerMgr;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServerConfig;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.applicationaccess.PDAbsLogProcessJobPart;
import obvatia.dal.applicationaccess.PDAppServerCluster;
import obvatia.dal.applicationaccess.PDAppServerClusterContent;
import obvatia.dal.applicationaccess.PDApplicationServer;
import obvatia.dal.applicationaccess.PDContact;
import obvatia.dal.applicationaccess.PDContactResolution;
import obvatia.dal.applicationaccess.PDDialogUseLog;
import obvatia.dal.applicationaccess.PDDialogs;
import obvatia.dal.applicationaccess.PDLabelPrinter;
import obvatia.dal.applicationaccess.PDLicenseInfo;
import obvatia.dal.applicationaccess.PDLicenseInfoEvent;
import obvatia.dal.applicationaccess.PDMenu;
import obvatia.dal.applicationaccess.PDMenuItem;
import obvatia.dal.applicationaccess.PDPlantProcess;
import obvatia.dal.applicationaccess.PDPredefinedReport;
import obvatia.dal.applicationaccess.PDPrintQueue;
import obvatia.dal.applicationaccess.PDPrintQueueResidentialItem;
import obvatia.dal.applicationaccess.PDSysUserProfile;
import obvatia.dal.applicationaccess.PDTeleservicesExport;
import obvatia.dal.applicationaccess.PDUserGroup;
import obvatia.dal.applicationaccess.PDWebUserGridSettings;
import obvatia.dal.applicationaccess.PDWebUserSearchSettings;
import obvatia.dal.applicationaccess.PDWorkstation;
import obvatia.dal.applicationaccess.webX.PDSystemUserPreference;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDInvoiceJob;
import obvatia.dal.billing.PDInvoiceJobBusinessUnit;
import obvatia.dal.billing.PDInvoiceJobSchedule;
import obvatia.dal.billing.PDRemitBatch;
import obvatia.dal.contract.PDContract;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDDeliveryPoint;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDLanguage;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDWebServiceLog;
import obvatia.dal.database.PDDatabaseScript;
import obvatia.dal.database.PDDatabaseScriptExecution;
import obvatia.dal.delivery.PDDeliveryAverage;
import obvatia.dal.delivery.PDDeliveryHistory;
import obvatia.dal.delivery.PDSortBatch;
import obvatia.dal.delivery.PDWeighingTicket;
import obvatia.dal.garment.PDCompressedImage;
import obvatia.dal.garment.PDLabelLayout;
import obvatia.dal.garment.PDPurchaseOrderHeader;
import obvatia.dal.garment.PDReasonCode;
import obvatia.dal.garment.PDWearer;
import obvatia.dal.garment.PDWearerBudgetTransaction;
import obvatia.dal.garment.PDWorkOrder;
import obvatia.dal.ors.PDUniqueORPack;
import obvatia.dal.peripheralagent.PDPeripheralAgent;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.plant.PDPlant;
import obvatia.dal.product.PDProduct;
import obvatia.dal.product.PDProductFinishingMethod;
import obvatia.dal.product.PDWashingProcess;
import obvatia.dal.pwb.PDClient;
import obvatia.dal.pwb.PDCustomerResidentialSettings;
import obvatia.dal.pwb.PDResidentialItemScan;
import obvatia.dal.scan.PDDeliveryScan;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dal.scan.PDUniqueItemFlag;
import obvatia.dal.scan.PDUniqueItemNonPool;
import obvatia.dal.scan.UniqueItemProcessor;
import obvatia.dal.x.PDDefaultWebGridSettings;
import obvatia.dal.x.PDSystemUserWebGridSettings;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Date;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * Spring creates and manages this class as a service bean.
 */
@Service
@SuppressWarnings("unchecked")
public class ApplicationAccessService extends GenericService {

	private static final int NUMBER_OF_UNCOMPRESSED_IMAGES_TO_CHECK = 10;

	private PDInvoiceJob pdInvoiceJob;
	private PDPlantProcess pdPlantProcess;
	private PDInvoiceJobBusinessUnit pdInvoiceJobBusinessUnit;
	private PDInvoiceHeader pdInvoiceHeader;
	private PDPrintQueueResidentialItem pdPrintQueueResidentialItem;
	private PDLabelPrinter pdLabelPrinter;
	private PDPrintQueue pdPrintQueue;
	private PDUniqueItemFlag pdUniqueItemFlag;
	private PDProduct pdProduct;
	private PDUniqueORPack pdUniqueORPack;
	private PDCustomer pdCustomer;
	private PDDepartment pdDepartment;
	private PDDistributionPoint pdDistributionPoint;
	private PDReasonCode pdReasonCode;
	private PDClient pdClient;
	private PDCustomerActivities pdCustomerActivities;
	private PDWeighingTicket pdWeighingTicket;
	private PDWebUserGridSettings pdWebUserGridSettings;
	private PDAppServerClusterContent pdAppServerClusterContent;
	private PDAppServerCluster pdAppServerCluster;
	private PDDatabaseScriptExecution pdDatabaseScriptExecution;
	private PDBusinessUnit pdBusinessUnit;
	private PDUniqueItem pdUniqueItem;
	private PDProductListPerCustomer pdProductListPerCustomer;
	private PDUniqueItemNonPool pdUniqueItemNonPool;
	private PDWearerBudgetTransaction pdWearerBudgetTransaction;
	private PDContract pdContract;
	private PDDeliveryScan pdDeliveryScan;
	private PDPurchaseOrderHeader pdPurchaseOrderHeader;
	private PDDatabaseScript pdDatabaseScript;
	private PDWebUserSearchSettings pdWebUserSearchSettings;
	private PDWearer pdWearer;
	private PDLanguage pdLanguage;
	private PDUserGroup pdUserGroup;
	private PDWorkOrder pdWorkOrder;
	private PDSortBatch pdSortBatch;
	private PDInvoiceJobSchedule pdInvoiceJobSchedule;
	private PDDeliveryHistory pdDeliveryHistory;
	private PDRemitBatch pdRemitBatch;
	private PDPlant pdPlant;
	private PDProductFinishingMethod pdProductFinishingMethod;
	private PDResidentialItemScan pdResidentialItemScan;
	private PDDeliveryAverage pdDeliveryAverage;
	private PDPredefinedReport pdPredefinedReport;
	private PDApplicationServer pdApplicationServer;
	private PDWorkstation pdWorkstation;
	private PDSystemUserPreference pdSystemUserPreference;
	private PDSystemUserWebGridSettings pdSystemUserWebGridSettings;
	private PDDefaultWebGridSettings pdDefaultWebGridSettings;
	private PDSysUserProfile pdSysUserProfile;
	private PDLicenseInfo pdLicenseInfo;
	private PDLicenseInfoEvent pdLicenseInfoEvent;
	private PDCustomerResidentialSettings pdCustomerResidentialSettings;
	private PDLabelLayout pdLabelLayout;
	private PDDialogs pdDialogs;
	private PDDialogUseLog pdDialogUseLog;
	private PDContact pdContact;
	private PDContactResolution pdContactResolution;
	private PDDeliveryPoint pdDeliveryPoint;
	private PDWashingProcess pdWashingProcess;
	private PDMenu pdMenu;
	private PDMenuItem pdMenuItem;
	private ServerMgr serverMgr;
	private ServerSessionMgr serverSessionMgr;
	private PDAbsLogProcessJobPart pdAbsLogProcessJobPart;
	private AppServerConfig appServerConfig;
	private DatabaseSettingsCache databaseSettingsCache;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	private PDTeleservicesExport pdTeleservicesExport;
	private PDCompressedImage pdCompressedImage;
	private PDWebServiceLog pdWebServiceLog;
	private PDPeripheralAgent pdPeripheralAgent;
	private UniqueItemProcessor uniqueItemProcessor;

	/**
	 * Collections.synchronizedMap makes only single map calls atomic. The LinkedList values are
	 * not synchronized, so a get followed by an add or removal on a list, or any iteration over
	 * the map, must hold the lock of dialogUse itself. Otherwise concurrent callers can lose
	 * entries or hit a ConcurrentModificationException.
	 */
	private final Map<DialogUseLogKey, LinkedList<DialogUseLogValue>> dialogUse = Collections
			.synchronizedMap(new HashMap<>());

	/**
	 * The LabelPrintersManager bean is looked up through Main on every call rather than held in a
	 * field. Both arguments are passed on unchanged.
	 */
	public void printPrintQueueOnServer(PrintQueue printQueue, LabelPrinter labelPrinter) {
		Main.getBean(LabelPrintersManager.class).printLabelOnServer(printQueue, labelPrinter);
	}

	/**
	 * Shortest form, which fills in no issue date (null) and garment sequence number 0. For
	 * example, a call with quantity 5 reaches the full overload as (po, labelTypePrintQueue,
	 * labelPrinterID, labelLayoutID, 5, null, 0, null, freeofCharge, true).
	 */
	public PrintQueue createPrinterQueueRecord(PersistentObject po, int labelTypePrintQueue, long labelPrinterID,
			long labelLayoutID, int quantity, boolean freeofCharge) throws ServerArchipelException {
		return createPrinterQueueRecord(po, labelTypePrintQueue, labelPrinterID, labelLayoutID, quantity, null,
				0, freeofCharge);
	}

	/**
	 * Adds no invoice business unit (null) and passes the issue date and garment sequence number
	 * as given. Passing null and 0 here therefore behaves the same as the shortest form.
	 */
	public PrintQueue createPrinterQueueRecord(PersistentObject po, int labelTypePrintQueue, long labelPrinterID,
			long labelLayoutID, int quantity, Date issueDate, int garmentSequenceNumber, boolean freeOfCharge)
			throws ServerArchipelException {
		return createPrinterQueueRecord(po, labelTypePrintQueue, labelPrinterID, labelLayoutID, quantity,
				issueDate, garmentSequenceNumber, null, freeOfCharge);
	}

	/**
	 * Every shorter overload ends here, and this one always passes true as the last argument of
	 * the ten-argument form. A caller that needs false for that flag has to call the ten-argument
	 * overload directly, because none of these three overloads can supply it.
	 */
	public PrintQueue createPrinterQueueRecord(PersistentObject po, int labelTypePrintQueue, long labelPrinterID,
			long labelLayoutID, int quantity, Date issueDate, int garmentSequenceNumber, BusinessUnit invoiceBU,
			boolean freeOfCharge) throws ServerArchipelException {
		return createPrinterQueueRecord(po, labelTypePrintQueue, labelPrinterID, labelLayoutID, quantity,
				issueDate, garmentSequenceNumber, invoiceBU, freeOfCharge, true);
	}

}
