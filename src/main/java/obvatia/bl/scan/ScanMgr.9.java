package obvatia.bl.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.applicationaccess.ReportParamCreator;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ResValSchemeDefinition;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServerCache;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.customer.PDResidualValueScheme;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.scan.PDActiveStockDelivery;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dto.scan.DTOUniqueItemReturnToStock;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.PropertiesChecked;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * ScanMgr - Class which unites all scan functionality.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ScanMgr extends GenericManager implements IScanMgr {
	private PDUniqueItem pdUniqueItem;
	private PDPackingNoteLine pdPackingNoteLine;
	private PDPackingNote pdPackingNote;
	private PDActiveStockDelivery pdActiveStockDelivery;
	private PDRouteControl pdRouteControl;
	private PDResidualValueScheme pdResidualValueScheme;
	private AppServerCache appServerCache;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	

	
	public void setNormalModeOutscanPerRoute(boolean normalOutscanPerRoute) throws ServerArchipelException
	{
		getScanProcedures().setNormalModeOutscanPerRoute(normalOutscanPerRoute);
	}
	
	
	public long getReportParamsForResValuePerWearerReport(final CallbackObject progressBar,
			String natAccountCode, String chainCode, long masterAccountID,
			long debtorID, long minCustNo, long maxCustNo,
			long minDepartment, long maxDepartment, long minWearer, long maxWearer,
			int minEmployment, int maxEmployment, String minFunction, String maxFunction,
			String minProduct, String maxProduct, String minFinishing, String maxFinishing,
			String minFlag, String maxFlag,
			long lresValueDate, double minResidualValue, PropertiesChecked prop) throws ServerArchipelException
	{		
		Date resValueDate = ABSDateUtils.fromLongToDate(lresValueDate);

		boolean hasResidualValueHistory = systemSettingsAndModulesMgr.hasModule(ABSModules.RESIDUALVALUEHISTORY);		

		List<UniqueItemNonPool> uniqueItems = null;
		ProxyCallbackProgressListener proxyPL = null;
		String TRUE_BOOLEAN = "1"; String FALSE_BOOLEAN = "0";
		boolean allDepartments  = TRUE_BOOLEAN.equals(prop.getProperty("allDepartments", FALSE_BOOLEAN));
		boolean allWearers      = TRUE_BOOLEAN.equals(prop.getProperty("allWearers", FALSE_BOOLEAN));
		boolean allEmployments  = TRUE_BOOLEAN.equals(prop.getProperty("allEmployments", FALSE_BOOLEAN));
		boolean allFunctions    = TRUE_BOOLEAN.equals(prop.getProperty("allFunctions", FALSE_BOOLEAN));
		boolean allProducts     = TRUE_BOOLEAN.equals(prop.getProperty("allProducts", FALSE_BOOLEAN));
		boolean allFinishing    = TRUE_BOOLEAN.equals(prop.getProperty("allFinishing", FALSE_BOOLEAN));
		boolean allFlags        = TRUE_BOOLEAN.equals(prop.getProperty("allFlags", FALSE_BOOLEAN));
		boolean onlyInactiveWearers    = TRUE_BOOLEAN.equals(prop.getProperty("onlyInactiveWearers", FALSE_BOOLEAN));
		boolean isCustomerBNL = TRUE_BOOLEAN.equals(prop.getProperty("isCustomerBNLorBDE", FALSE_BOOLEAN));
		boolean useLinearDepreciation = TRUE_BOOLEAN.equals(prop.getProperty("useLinearDepreciation", FALSE_BOOLEAN));
		boolean alwaysRecalculate = TRUE_BOOLEAN.equals(prop.getProperty("alwaysRecalculate", FALSE_BOOLEAN));
		
		
		uniqueItems = pdUniqueItem.getAllForResValuePerWearerReport(natAccountCode, chainCode,
				masterAccountID, debtorID, minCustNo, maxCustNo, 
				allDepartments, minDepartment, maxDepartment, 
				allWearers, minWearer, maxWearer, 
				allEmployments, minEmployment, maxEmployment, 
				allFunctions, minFunction, maxFunction, 
				allProducts, minProduct, maxProduct, 
				allFinishing, minFinishing, maxFinishing, 
				allFlags, minFlag, maxFlag,
				onlyInactiveWearers);
			
		// An empty selection returns -1 without creating report parameters.
		if (uniqueItems == null || uniqueItems.isEmpty())
		{
			return -1;
		}
		
		double price              = 0.0;
		ResidualValueScheme rvs = new ResidualValueScheme();
		ProductListPerCustomer plpc = null;
		ProductListPerCustomer dummyPlpc = new ProductListPerCustomer(-1);
		
		proxyPL = new ProxyCallbackProgressListener(progressBar);
		proxyPL.startProcess();					
		proxyPL.setNoOfUnitsBar(uniqueItems.size());

		long prevProductID = -1;
		long prevSizeDefID = -1;
		long prevFinMethodID = -1;
		long prevCustomerID = -1;
		
		List<ReportParam> reportParams = new ArrayList<ReportParam>();
		for(UniqueItemNonPool ui: uniqueItems)
		{
			double percentage = 0.0;
			double amount     = 0.0;

			long customerId = ui.getWearerEmployment().getWearer().getCustomer().getID();
			
			// Linear depreciation over the full rent period
			if (useLinearDepreciation)
			{
				Date cDate = resValueDate;		
				
				// If the full rent period ended before the report date then percentage is zero
				if(ABSDateUtils.compareSQLDates(ui.getUniqueItemFixedInfo().getEndDateFullRent(), cDate) < 0)
				{
					percentage = 0.0;
				}
				else
				{
					// Both week counts are rounded up, so a partial week counts as a full week.
					double d1 = ABSDateUtils.getNoDaysInBetween(cDate, ui.getUniqueItemFixedInfo().getFirstIssueDate());
					d1 = d1 / 7;
					double issueWeeks = ABSNumberUtils.roundUp(d1);
					
					d1 = ABSDateUtils.getNoDaysInBetween(ui.getUniqueItemFixedInfo().getEndDateFullRent(), ui.getUniqueItemFixedInfo().getFirstIssueDate());
					d1 = d1 / 7;
					double rentWeeks = ABSNumberUtils.roundUp(d1);
					// A zero-length rent period would divide by zero, so its percentage is 0.
					if (rentWeeks != 0){
						// Example: 26 issue weeks out of 52 rent weeks gives 100 - 100 * 0.5 = 50
						// percent; items issued longer than the rent period come out negative and
						// are clamped to 0 below.
						d1 = 100 - (100 * (issueWeeks / rentWeeks));
						percentage = ABSNumberUtils.round(d1, 6);
						
						if (percentage < 0) {
							percentage = 0;
						}
					}
					else
					{
						percentage = 0;
					}
					
				}
				
				// Price is looked up again only when product, size, finishing method or customer
				// differs from the previous item; otherwise the price from the last lookup carries
				// over.
				if ((prevProductID != ui.getProduct().getID()) || (prevSizeDefID != ui.getSizeDefinition().getID()) ||
						(prevFinMethodID != ui.getFinishingMethod().getID()) || (prevCustomerID != customerId)) 
				{
					price = scanService.determinePriceForResValueWearerReport(customerId, 
						ui.getProduct(), ui.getSizeDefinition(), ui.getFinishingMethod(), lresValueDate, true);
				}					
	
				amount = (price  * percentage) / 100;
			}
			else // residual value scheme
			{
				// get the price
				if ((prevProductID != ui.getProduct().getID()) || (prevSizeDefID != ui.getSizeDefinition().getID()) ||
						(prevFinMethodID != ui.getFinishingMethod().getID()) || (prevCustomerID != customerId)) 
				{
					plpc = returnToStockService.determinePLPCForResidual(ui, customerId);
					
					rvs = returnToStockService.determineResidualValueScheme(null, plpc);
					
					if(rvs!=null)
					{
					
						if(rvs.getReplacementPriceType() == 1)
						{					
							price = returnToStockService.determineReplacementPrice(ui, plpc, rvs, (Date)resValueDate);
						}
						
					}
				}					
				
				// get the percentage & calculate the amount
				if(rvs!=null)
				{
					
						// For schemes whose replacement price type is not 1, the price is
						// recomputed for every item with dummyPlpc, so it does not carry over from
						// the previous item.
						if(rvs.getReplacementPriceType() != 1)
						{
							price = returnToStockService.determineReplacementPrice(ui, dummyPlpc, rvs, (Date)resValueDate);
						}
						
				}
				
					
				// The percentage is recalculated when forced by the property, when the residual
				// value history module is present, or when no positive residual value is stored on
				// the item; otherwise the stored percentage and amount are used as they stand.
				if (alwaysRecalculate || hasResidualValueHistory || ui.getResidualValue() <= 0)
				{
					DTOUniqueItemReturnToStock dtoUi = new DTOUniqueItemReturnToStock();
					dtoUi.setUniqueItem(ui);
					//  set the actual residual plpc and calculation
					dummyPlpc.setResidualValueScheme(rvs);
					dtoUi.setResidualPlpc(dummyPlpc);
					dtoUi.setReplacementPrice(price);

					percentage = returnToStockService.determineResidualValuePercentage(dtoUi, resValueDate);
					amount = (price*percentage)/100;
				}
				else
				{
					percentage = ui.getResidualValue();
					amount     = ui.getResidualValueAmount();
				}
			}
			// For these customers the percentage never drops below minResidualValue, and the
			// amount is recomputed from the current price.
			if (isCustomerBNL)
			{
				if (percentage <  minResidualValue )
				{
					percentage = minResidualValue;
					amount     = price*percentage / 100;
				}
			}
			
			// The key is remembered only after the item is fully processed, so the comparisons
			// above always see the previous item.
			prevProductID = ui.getProduct().getID();
			prevSizeDefID = ui.getSizeDefinition().getID();
			prevFinMethodID = ui.getFinishingMethod().getID();
			prevCustomerID = customerId;

			String flagCode = "";
			if(ui.getAllUniqueItemFlags()!=null && !(ui.getAllUniqueItemFlags().isEmpty()))
			{
				// With all flags selected the first flag is reported; otherwise the first flag
				// whose code lies between minFlag and maxFlag inclusive, or an empty string if
				// none does.
				if(allFlags)
				{
					flagCode = ((UniqueItemFlag) ui.getAllUniqueItemFlags().get(0)).getCode();
				}
				else
				{
					Iterator it2 = ui.getAllUniqueItemFlags().iterator();
					while(it2.hasNext() && flagCode.equals(""))
					{
						Flag flag = (Flag)it2.next();
						if( (flag.getCode().compareTo(minFlag) >= 0) && (flag.getCode().compareTo(maxFlag) <= 0) )
						{
							flagCode = flag.getCode();
						}
					}

				}
			}

			ReportParam rp = new ReportParam(ui.getID());
			rp.setNumber5Value(percentage);
			rp.setNumber3Value(amount);
			rp.setStringValue(flagCode);
			reportParams.add(rp);
			
			proxyPL.incrementBar();								
		}
		
		return Main.getBean(ReportParamCreator.class).createReportParams(reportParams);

	}
	
	public long getReportParamsForNotScannedProductsReport(final CallbackObject progressBar, boolean allRoutes,
			long minRoute, long maxRoute,
			boolean allCustomers, long minCustNo, long maxCustNo,
			boolean allDepartments, long minDepartment, long maxDepartment, 
			boolean allWearers, long minWearer, long maxWearer, boolean allProductGroups,
			String minProductGroup, String maxProductGroup, boolean allProducts,
			String minProduct, String maxProduct, boolean allSizes,
			String minSize, String maxSize, boolean allFinishing,
			String minFinishing, String maxFinishing, boolean allFlags,
			String minFlag, String maxFlag, boolean allStays,
			String minStay, String maxStay, long lresValueDate, boolean allChains, String minChainCode, String maxChainCode, long notScannedAfter,
			long businessUnitID, String statusCode) throws ServerArchipelException
	{		
		Date resValueDate = ABSDateUtils.fromLongToDate(lresValueDate);
		Date notScannedAfterDate = ABSDateUtils.fromLongToDate(notScannedAfter);

		boolean hasResidualValueHistory =  systemSettingsAndModulesMgr.hasModule(ABSModules.RESIDUALVALUEHISTORY);		

		List<UniqueItemNonPoolDTO> uniqueItems = null;
		ProxyCallbackProgressListener proxyPL = null;
				
		uniqueItems = pdUniqueItem.getReportParamsForNotScannedProductsReport(
				allRoutes, minRoute, maxRoute, allCustomers, minCustNo, maxCustNo, allDepartments,
				minDepartment, maxDepartment, allWearers, minWearer, maxWearer,
				allProductGroups, minProductGroup, maxProductGroup, allProducts,
				minProduct, maxProduct, allSizes, minSize, maxSize,
				allFinishing, minFinishing, maxFinishing, allFlags, minFlag,
				maxFlag, allStays, minStay, maxStay, allChains, minChainCode, maxChainCode, notScannedAfterDate, businessUnitID, statusCode);
			
		// Even with no items, a single row with ID -1 is stored so the report still receives the
		// route and chain ranges.
		if (uniqueItems == null || uniqueItems.isEmpty())
		{
			List<ReportParam> reportParamsForNotScannedProductsRpt = new ArrayList<ReportParam>();

			ReportParam rp = new ReportParam(-1);
			
			rp.setNumber5Value(0.0);
			rp.setNumber3Value(0.0);
			rp.setNumber2Value(maxRoute);
			rp.setNumber1Value(minRoute);
			rp.setStringValue(null);
			rp.setStringValue1(minChainCode);
			rp.setStringValue2(maxChainCode);
			reportParamsForNotScannedProductsRpt.add(rp);
			
			return Main.getBean(ReportParamCreator.class).createReportParams(reportParamsForNotScannedProductsRpt);
			
		}
		
		double price = 0.0;
		
		proxyPL = new ProxyCallbackProgressListener(progressBar);
		proxyPL.startProcess();					
		proxyPL.setNoOfUnitsBar(uniqueItems.size());

		long prevProductID = -1;
		long prevSizeDefID = -1;
		long prevFinMethodID = -1;
		long prevCustomerID = -1;
		long rvsID = -1;
		double prevPrice = 0;
		
		List<ReportParam> reportParams = new ArrayList<ReportParam>();
		
		
		Iterator<UniqueItemNonPoolDTO> itUniqueItems = uniqueItems.iterator();

		// These objects are reused for every item and only their IDs change; the
		// ProductListPerCustomer built below refers to the same instances.
		Product product    = new Product();
		SizeDefinition sizeDefinition = new SizeDefinition();
		FinishingMethod finishingMethod = new FinishingMethod();

		Wearer wearer = new Wearer();
		WearerEmployment wearerEmployment = new WearerEmployment();
		Customer customer = new Customer();

		while(itUniqueItems.hasNext())
		{
			UniqueItemNonPoolDTO ui = itUniqueItems.next();
			
			double percentage = 0.0;
			double amount     = 0.0;

			amount = ui.getResidualValueAmount();
			
			// build a unique item to look up its residual value scheme
			UniqueItem uniqueItem = new UniqueItemNonPool();

			product.setID(ui.getProductID());
			uniqueItem.setProduct(product);
			
			sizeDefinition.setID(ui.getSizeDefinitionID());
			uniqueItem.setSizeDefinition(sizeDefinition);
			
			finishingMethod.setID(ui.getFinishingMethodID());
			uniqueItem.setFinishingMethod(finishingMethod);
			
			customer.setID(ui.getCustomerID());
			wearer.setCustomer(customer);
			wearerEmployment.setWearer(wearer);
			((UniqueItemNonPool)uniqueItem).setWearerEmployment(wearerEmployment);

			// Only an ID above 0 means a scheme was found; otherwise a new empty scheme is used
			// with its default calculation basis.
			rvsID = pdResidualValueScheme.getResidualValueSchemeID(uniqueItem);
			ResidualValueScheme rvs = null;
			if(rvsID>0)
			{
				rvs = new ResidualValueScheme(rvsID);
				
				pdResidualValueScheme.load(rvs);
				
			}
			else
			{
				rvs = new ResidualValueScheme();	
			}
			
			int age = 0;
			
			// Age is measured in the scheme's unit: weeks in circulation, number of washes, or
			// weeks since last issue. Weeks are rounded up, so 8 days give an age of 2.
			switch(rvs.getCalculationBasis())
			{
				case 1: //weeks in circulation
					{
						// Circulation weeks add the days from earlier issues to the days since the
						// last issue; the earlier count is taken as an absolute value.
						age = (int) Math.ceil((Math.abs(ui.getDaysInCircPrevIssue()) + 
								ABSDateUtils.getDaysBetween(ui.getLastIssueDate(), resValueDate)) / 7.0);
						break;
					}
				case 2: //washings
					{
						age = ui.getWashesTotal();
						break;
					}
				case 3: //weeks since last issue
					{
						
						age = (int) Math.ceil(ABSDateUtils.getNoDaysInBetween(ui.getLastIssueDate(), resValueDate) / 7.0);
						break;
					}
				default:
					break;
			}
			
			
			// An age of 0, including an unknown calculation basis, gives the full 100 percent.
			if ( age != 0 )
			{
				ResValSchemeDefinition def = rvs.getProperDefinition(age);
				if(def!=null)
				{
					percentage = def.getCalculatedValue(age);
				}
				else
				{
					// When no definition covers the age, an age beyond the scheme's maximum range
					// yields 0 percent; otherwise it is treated as not yet depreciated.
					if(rvs.getMaxResidualValueSchemeRange()>0 && age > rvs.getMaxResidualValueSchemeRange())
					{
						percentage = 0;
					}
					else
					{
						percentage = 100.0;
					}
					
				}
			}
			else
			{
				percentage = 100.0;
			}

			// Consecutive items with the same product, size, finishing method and customer reuse
			// the previous price, so the price lookup runs once per run of equal keys; the saving
			// depends on the query returning items grouped by these keys.
			if ((prevProductID == ui.getProductID()) && (prevSizeDefID == ui.getSizeDefinitionID()) &&
					(prevFinMethodID == ui.getFinishingMethodID()) && (prevCustomerID == ui.getCustomerID())) 
			{
				price = prevPrice;
			}
			else
			{
				// Without the history module the general price list is the fallback; with it, only
				// schemes with replacement price type 1 use the list, and the rest take the
				// historical replacement prices of the item.
				boolean useGeneralPriceList = !hasResidualValueHistory ||
					(hasResidualValueHistory && rvs.getReplacementPriceType() == 1);
					
				price = scanService.determinePriceForResValueWearerReport(ui.getCustomerID(), 
					product, sizeDefinition, finishingMethod, lresValueDate, false);
				prevPrice = price;
					
				if(useGeneralPriceList)
				{
					// A zero customer price is looked up again with the last argument set to true.
					if(price==0)
					{
						price = scanService.determinePriceForResValueWearerReport(ui.getCustomerID(), 
								product, sizeDefinition, finishingMethod, lresValueDate, true);
						prevPrice = price;
					}
					
				}
				else
				{
					ProductListPerCustomer plpc = new ProductListPerCustomer();
					
					plpc.setCustomer(customer);
					plpc.setProduct(product);
					plpc.setSizeDefinition(sizeDefinition);
					plpc.setFinishingMethod(finishingMethod);
					plpc.setResidualValueScheme(rvs);
					price = contractService.calculateActualReplacementPrice(plpc, ui.getHistReplacementPriceFirstUse(), ui.getHistReplacementPriceLastUse());
				}					
			}

			amount = (price  * percentage) / 100;
			
			prevProductID = ui.getProductID();
			prevSizeDefID = ui.getSizeDefinitionID();
			prevFinMethodID = ui.getFinishingMethodID();
			prevCustomerID = ui.getCustomerID();

			String flagCode = ui.getUniqueItemFlagCode();

			ReportParam rp = new ReportParam(ui.getID());
			
			rp.setNumber5Value(percentage);
			rp.setNumber3Value(amount);
			rp.setNumber2Value(maxRoute);
			rp.setNumber1Value(minRoute);
			rp.setStringValue(flagCode);
			rp.setStringValue1(minChainCode);
			rp.setStringValue2(maxChainCode);
			
			reportParams.add(rp);
			
			proxyPL.incrementBar();
		}
	
		// A closing row with ID -1 is always added after the items and carries the route and chain
		// ranges, as in the empty case.
		ReportParam rp = new ReportParam(-1);
		rp.setNumber5Value(0.0);
		rp.setNumber3Value(0.0);
		rp.setNumber2Value(maxRoute);
		rp.setNumber1Value(minRoute);
		rp.setStringValue(null);
		rp.setStringValue1(minChainCode);
		rp.setStringValue2(maxChainCode);
		reportParams.add(rp);
		proxyPL.incrementBar();								
		
		return Main.getBean(ReportParamCreator.class).createReportParams(reportParams);
	}
	
	
	public long getResidualValueWithLinearDepreciation(UniqueItem ui, long resValueDate)
	{
		return scanService.getResidualValueWithLinearDepreciation(ui, ABSDateUtils.fromLongToDate(resValueDate));
	}
	
	/**
	 * Commits on return, so the status updates, packing note lines and route control are stored
	 * together.
	 */
	@AbsTransactional(doCommit = true)
	public void completeRouteControlOutscanPerRoute(RouteControl rc) throws ServerArchipelException
	{
		SelectionCriteria sc = new SelectionCriteria();
		// Only deliveries of this route control whose deliverFrom equals 2 are considered.
		sc.addCondition("routeControl", 1, Long.valueOf(rc.getID()), 9);
		sc.addCondition("deliverFrom", 1, Integer.valueOf(2), 9);
		List<ActiveStockDelivery> deliveries = pdActiveStockDelivery.getCollection(sc);

		List<PackingNoteLine> pnLines = pdPackingNoteLine.getLinesForOutscanPerRoute(rc.getID());
		
		long statusID = appServerCache.getStatusID("PN", "20", getSession().getLocale());
		
		if(deliveries != null && pnLines != null && !pnLines.isEmpty())
		{
			for(ActiveStockDelivery asd : deliveries)
			{
				// Deliveries with no delivered or substituted quantity leave the packing note
				// lines unchanged.
				if(asd.getQuantityDelivered() + asd.getQuantitySubstituted() > 0)
				{
					for(PackingNoteLine pnl : pnLines)
					{
						// A delivery without a finishing method never matches a line.
						if(pnl.getProduct().getID() == asd.getProduct().getID() &&
								pnl.getSizeDefinition().getID() == asd.getSizeDefinition().getID() &&
								asd.getFinishingMethod() != null && pnl.getFinishingMethod().getID() == asd.getFinishingMethod().getID())	
						{
							// Only packing notes in status 10 move to status 20; notes already in
							// another status keep it.
							if(pnl.getPackingNote().getStatus().getCode().equals("10"))
							{
								pdPackingNote.updatePackingNoteStatus(pnl.getPackingNote().getID(), statusID);
							}
							
							// The line info is loaded before storing so that the delivered amount
							// is written on a complete line; delivered becomes standard plus
							// variation.
							pdPackingNoteLine.loadInfo(pnl);
							pnl.setDeliveredAmount(pnl.getStandardAmount() + pnl.getVariationAmount());
							
							pdPackingNoteLine.store(pnl);
						}
					}
				}
			}
		}
		
		// The packing status is raised to 3 but never lowered if it is already higher.
		if(rc.getPackingstatus() < 3)
		{
			rc.setPackingstatus(3);
		}
		
		rc.setBulkPutUpRouteCompleted(true);
		
		pdRouteControl.store(rc);
	}

}
