/*
 * Builds, merges and stores clean-count delivery records for a distribution point and delivery
 * date. On the read path, getAllRecordsForCleanCountTable loads stored clean counts and, except
 * during a completeness check, merges scan-out pool quantities into them per product, size and
 * finishing method, lowering the standard, soil and not-soil counts shown in the table. On the
 * write path, addCleanCountDelivery and updateCleanCountDeliveries persist records and then create
 * batch job content through DeliveryService, writing optima history first whenever the session has
 * a current batch job. createBatchJobContentAndCPLFromMultiReadOutScanPool does the batch job step
 * for pool out-scans through ScanService.
 */
package obvatia.bl.scan;

import obvatia.bl.DescriptionObject;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.contract.ContractService;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.CleanCountDelivery;
import obvatia.bl.delivery.DeliveryService;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SortingColor;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.delivery.PDCleanCountDelivery;
import obvatia.dal.product.PDProduct;
import obvatia.dal.scan.PDBatchJobContent;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dto.product.DTOProductSizeFMCodeInfo;
import obvatia.dto.product.DTOProductSizeFinishingMethod;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;

import java.sql.Date;
import java.time.LocalDate;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class CleanCountDeliveryProcessing implements MethodObject {

	PDCleanCountDelivery pdCleanCountDelivery;
	PDUniqueItem pdUniqueItem;
	PDProduct pdProduct;
	DeliveryService deliveryService;
	PDDepartment pdDepartment;
	PDBatchJobContent pdBatchJobContent;
	ContractService contractService;
	ScanService scanService;
	
	// During a completeness check the scan-out quantities are not merged into the clean counts.
	public List<CleanCountDelivery> getAllRecordsForCleanCountTable(boolean fromCompletenessCheck, long distributionPointID, long deliveryDateLong,
			long processingBusinessUnitId, long internalBusinessUnitId, long processingPlantDepartmentId, long internalPlantDepartmentId) throws ServerArchipelException
	{
		Date deliveryDate = ABSDateUtils.fromLongToDate(deliveryDateLong);
		// The distribution point is returned with its department already set, which both
		// data-access calls below receive.
		DistributionPoint distributionPoint = getDepartmentForDistributionPoint(distributionPointID);

		// An empty list here makes the method return the stored records unchanged at the check
		// below.
		List<DTOProductSizeFMCodeInfo> scanndeOutPerProductSizeFmList = fromCompletenessCheck ? Collections.emptyList()
																								 : pdUniqueItem.getScansOutForSortBatch(
																								deliveryDate, distributionPoint);

		List<CleanCountDelivery> cleanCountDeliveryList = pdCleanCountDelivery.getAllRecordsForCleanCountTable(fromCompletenessCheck, distributionPoint,
				deliveryDate, processingBusinessUnitId, internalBusinessUnitId, processingPlantDepartmentId, internalPlantDepartmentId);

		if (scanndeOutPerProductSizeFmList.isEmpty())
		{
			return cleanCountDeliveryList;
		}
		// Changes the list in place: matching records get scan-out quantities, and scan-outs with
		// no matching record are appended as new records.
		updateCleanCountDeliveryList(distributionPointID, scanndeOutPerProductSizeFmList, cleanCountDeliveryList);

		return cleanCountDeliveryList;
	}

	public List<CleanCountDelivery> getAllDeliveryVariationsAndCleanCounts(long distributionPointID, long deliveryDateL, long processingBusinessUnitId,
																		   long internalBusinessUnitId, long processingPlantDepartmentId,
																		   long internalPlantDepartmentId) throws ServerArchipelException
	{
		DistributionPoint distributionPoint = getDepartmentForDistributionPoint(distributionPointID);
		return pdCleanCountDelivery.getAllDeliveryVariationsAndCleanCounts(false, distributionPoint, ABSDateUtils.fromLongToDate(deliveryDateL),
				processingBusinessUnitId, internalBusinessUnitId, processingPlantDepartmentId, internalPlantDepartmentId);
	}

	/**
	 * Groups existing records by product, size and finishing method IDs, then looks up each
	 * scan-out row in that map. A hit requires the scan-out row to equal a key under the equals
	 * and hashCode of these DTO classes; rows without a hit become new records.
	 */
	private static void updateCleanCountDeliveryList(long distributionPointID,
			List<DTOProductSizeFMCodeInfo> scanndeOutPerProductSizeFmList,
			List<CleanCountDelivery> cleanCountDeliveryList)
	{
		// existing clean counts grouped by product, size and finishing method
		Map<DTOProductSizeFinishingMethod, List<CleanCountDelivery>> ccdMap = cleanCountDeliveryList.stream()
			.collect(Collectors.groupingBy(ccd -> new DTOProductSizeFinishingMethod(ccd.getProduct().getID(),
				ccd.getSizeDefinition().getID(), ccd.getFinishingMethod().getID())));

		for (DTOProductSizeFMCodeInfo scannedProductInfo : scanndeOutPerProductSizeFmList)
		{
			// When several records share one key, only the first one takes the scan-out
			// quantities.
			List<CleanCountDelivery> cleanCountList = ccdMap.get(scannedProductInfo);
			if (cleanCountList != null)
			{
				CleanCountDelivery ccd = cleanCountList.get(0);

				// The scan-out pool is the LOG plus COG total, while LOG is added to quantity and
				// COG to quantityCOG separately.
				ccd.setScanOutPool(scannedProductInfo.getScanoutPoolQuantityLOG() + scannedProductInfo.getScanoutPoolQuantityCOG());
				
				ccd.setQuantity(ccd.getQuantity() + scannedProductInfo.getScanoutPoolQuantityLOG());
				ccd.setQuantityCOG(ccd.getQuantityCOG() + scannedProductInfo.getScanoutPoolQuantityCOG());
				// The whole pool total, LOG plus COG, is what gets deducted from the displayed
				// counts.
				recalculateAmountsForDisplayInTable(ccd, ccd.getScanOutPool());
			}
			else
			{
				// The new record is built only from the scan-out row's IDs, codes and
				// descriptions, with descriptions in the current session language and no stored
				// clean count behind it.
				CleanCountDelivery ccd = new CleanCountDelivery(); 
				ccd.setProduct(new Product(scannedProductInfo.getProductID()));
				ccd.getProduct().setCode(scannedProductInfo.getProductCode());
				ccd.getProduct().setUniquePoolItem(scannedProductInfo.isUniquePoolItem());
				ccd.getProduct().addDescription(new DescriptionObject('X', ServerSessionMgr.getCurrentSession().getCurrentLanguage(), scannedProductInfo.getProductDesc()));

				ccd.setSizeDefinition(new SizeDefinition(scannedProductInfo.getSizeDefinitionID()));
				ccd.getSizeDefinition().setCode(scannedProductInfo.getSizeCode());
				ccd.getSizeDefinition().addDescription(new DescriptionObject('X', ServerSessionMgr.getCurrentSession().getCurrentLanguage(), scannedProductInfo.getSizeDesc()));

				ccd.setFinishingMethod(new FinishingMethod(scannedProductInfo.getFinishingMethodID()));
				ccd.getFinishingMethod().setCode(scannedProductInfo.getFmCode());
				ccd.getFinishingMethod().addDescription(new DescriptionObject('X', ServerSessionMgr.getCurrentSession().getCurrentLanguage(), scannedProductInfo.getFmDesc()));
				
				ccd.setScanOutPool(scannedProductInfo.getScanoutPoolQuantityLOG() + scannedProductInfo.getScanoutPoolQuantityCOG());
				// With no stored record to add to, the quantities are the scan-out amounts alone.
				ccd.setQuantity(scannedProductInfo.getScanoutPoolQuantityLOG());
				ccd.setQuantityCOG(scannedProductInfo.getScanoutPoolQuantityCOG());
				ccd.setDistributionPoint(new DistributionPoint(distributionPointID));

				cleanCountDeliveryList.add(ccd);
			}
		}
	}
	
	/**
	 * Deducts quantity from the standard count first, then soil, then not-soil, never going below
	 * zero. Example: standard 5, soil 3, not-soil 4. Quantity 4 leaves standard 1. Quantity 7
	 * gives standard 0 and soil 1. Quantity 10 gives standard 0, soil 0 and not-soil 2 (12 minus
	 * 10). Quantity 15 zeroes all three.
	 */
	private static void recalculateAmountsForDisplayInTable(CleanCountDelivery ccd, int quantity)
	{
		if (ccd.getStandardCount() >= quantity)
		{
			ccd.setStandardCount(ccd.getStandardCount() - quantity);
		}
		else if ((ccd.getStandardCount() + ccd.getSoilCount()) >= quantity)
		{
			ccd.setSoilCount(ccd.getStandardCount() + ccd.getSoilCount() - quantity);
			ccd.setStandardCount(0);
		}
		else
		{
			int toBeDel = ccd.getStandardCount() + ccd.getSoilCount() + ccd.getNotSoilCount();
			
			if (quantity >= (ccd.getStandardCount() + ccd.getSoilCount() + ccd.getNotSoilCount()))
			{
				ccd.setStandardCount(0);
				ccd.setSoilCount(0);
				ccd.setNotSoilCount(0);
			}  
			else
			{
				ccd.setStandardCount(0);
				ccd.setSoilCount(0);
				ccd.setNotSoilCount(toBeDel - quantity);
			}
		}
	}

	/**
	 * Loads product info, creates the record, keeps the generated ID on the object, and creates
	 * batch job content with manualDeliveryDate false. Returns the new ID.
	 */
	public long addCleanCountDelivery(PersistentObject obj) throws ServerArchipelException
	{
		// first call createOptimaHistory and then update the delivery
		CleanCountDelivery ccd = (CleanCountDelivery) obj;
		pdProduct.loadInfo(ccd.getProduct());
		if (ServerSessionMgr.getCurrentSession().getCurrentBatchJob() != null)
		{
			 // A ScanProcedures bean is fetched and initialised with null on each call before
			 // createOptimaHistory is used.
			 ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
			 scanProcedures.initialize(null);

			 scanProcedures.createOptimaHistory(ccd.getProduct(), ccd.getQuantity(), true);
		}

		ccd.setID(pdCleanCountDelivery.create(ccd));
		deliveryService.createBatchJobContentAndCpl(ccd, false);
		return ccd.getID();
	}
	
	/**
	 * Handles each record in list order and returns the sorting colour from the last record's
	 * batch job content step, or null when the list is empty.
	 */
	public SortingColor updateCleanCountDeliveries(long deliveryDateL, List<CleanCountDelivery> cleanCounts, boolean manualDeliveryDate) throws ServerArchipelException
	{
		SortingColor sc = null;
		Date deliveryDate = ABSDateUtils.fromLongToDate(deliveryDateL);
		for (CleanCountDelivery ccd : cleanCounts)
		{
			pdProduct.loadInfo(ccd.getProduct());
			if (ServerSessionMgr.getCurrentSession().getCurrentBatchJob() != null)
			{
				// History gets the combined delivered amount, LOG plus COG, as a double.
				deliveryService.createOptimaHistory(ccd.getProduct(),  (double) ccd.getDelivered() + ccd.getDeliveredCOG(), true);

			}
			// Records with no ID yet are created with the delivered amounts as their quantities.
			if (ccd.getID() <= 0)
			{
				ccd.setQuantity(ccd.getDelivered());
				ccd.setQuantityCOG(ccd.getDeliveredCOG());
				ccd.setDeliveryDate(deliveryDate);
				pdCleanCountDelivery.create(ccd);
			}
			else
			{
				// Reloading brings back the stored delivery date and quantities, and the checks
				// below depend on them.
				pdCleanCountDelivery.loadInfo(ccd);
				// item was loaded with existing quantity
				if (ABSDateUtils.compareSQLDates(ccd.getDeliveryDate(), deliveryDate) < 0)
				{
					ccd.setDeliveryDate(deliveryDate);
					ccd.setQuantity(ccd.getDelivered());
					ccd.setQuantityCOG(ccd.getDeliveredCOG());
					pdCleanCountDelivery.create(ccd);
				}
				else
				{
					ccd.setQuantity(ccd.getQuantity() + ccd.getDelivered());
					ccd.setQuantityCOG(ccd.getQuantityCOG() + ccd.getDeliveredCOG());
					pdCleanCountDelivery.store(ccd);
				}
			}

			// sc is overwritten on each pass, so only the last record's colour is returned.
			sc = deliveryService.createBatchJobContentAndCpl(ccd, manualDeliveryDate);
		}
		return sc;
	}

	public DistributionPoint getDepartmentForDistributionPoint(long distributionPointID) throws ServerArchipelException
	{
		DistributionPoint distributionPoint = new DistributionPoint(distributionPointID);
		distributionPoint.setDepartment(pdDepartment.getDepartmentForDistributionPointId(distributionPointID));

		return distributionPoint;
	}

	/**
	 * Does nothing without a current batch job, or when the department's batch job content already
	 * exists with status 2.
	 */
	public void createBatchJobContentAndCPLFromMultiReadOutScanPool(PoolOutScanInfoForOutscanSortBatch poolOutScanInfo) throws ServerArchipelException
	{
		BatchJob batchJob = ServerSessionMgr.getCurrentSession().getCurrentBatchJob();
		if (batchJob ==  null)
		{
			return;
		}

		BatchJobContent batchJobContent = pdBatchJobContent
				.getBatchJobContentByBatchJobAndDepartment(batchJob.getID(), poolOutScanInfo.getDepartmentID());

		Date nextDeliveryDate = null;
		// An ID below zero means no content exists yet for this batch job and department, so the
		// next delivery date is worked out from today using the customer, department and delivery
		// point.
		if (batchJobContent.getID() < 0)
		{
			nextDeliveryDate = contractService.getNextDeliveryDateWithRouteStop(Date.valueOf(LocalDate.now()),
					poolOutScanInfo.getDistributionPointInfo().getCustomerID(),
					poolOutScanInfo.getDepartmentID(), 0, true,
					poolOutScanInfo.getDistributionPointInfo().getDeliveryPointID());
		}
		else if (batchJobContent.getStatus() == 2)
		{
			return;
		}

		// Falls back to the pool info's own delivery date when content already exists or the
		// contract service returned null.
		scanService.createBatchJobContentAndCplFromOutscanSortBatch(batchJobContent, poolOutScanInfo.getDepartmentID(), nextDeliveryDate != null ? nextDeliveryDate : ABSDateUtils.fromLongToDate(poolOutScanInfo.getDeliveryDate()));
	}

}
