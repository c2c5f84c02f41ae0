package obvatia.bl.contract;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductsInServiceTableRowHelper;
import obvatia.bl.customer.Season;
import obvatia.bl.customer.SeasonType;
import obvatia.bl.price.CustomerWashPrice;
import obvatia.bl.price.DiscountListPerCustomer;
import obvatia.bl.price.GenericDiscount;
import obvatia.bl.price.GenericPrice;
import obvatia.bl.price.GenericRentPrice;
import obvatia.bl.price.PriceListPerCustomer;
import obvatia.bl.price.PriceListPerMarketSegment;
import obvatia.bl.session.AppServerCache;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDSeason;
import obvatia.dal.customer.PDSeasonType;
import obvatia.dal.price.PDCustomerRentDiscount;
import obvatia.dal.price.PDCustomerWashDiscount;
import obvatia.dal.price.PDCustomerWeightDiscount;
import obvatia.dal.price.PDDiscountListPerCustomer;
import obvatia.dal.price.PDGeneralPriceList;
import obvatia.dal.price.PDPriceListPerCustomer;
import obvatia.dal.price.PDPriceListPerMarketSegment;
import obvatia.dal.price.PricesPDHelper;
import obvatia.dal.product.ProductInServiceTableHelper;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ContractMgr extends GenericManager implements IContractMgr {

	private PDProductListPerCustomer pdProductListPerCustomer;
	private PDGeneralPriceList pdGeneralPriceList;
	private PDPriceListPerCustomer pdPriceListPerCustomer;
	private PDDiscountListPerCustomer pdDiscountListPerCustomer;
	private PDCustomerWashDiscount pdCustomerWashDiscount;
	private PDCustomerRentDiscount pdCustomerRentDiscount;
	private PDCustomerWeightDiscount pdCustomerWeightDiscount;
	private PDPriceListPerMarketSegment pdPriceListPerMarketSegment;
	private PDSeasonType pdSeasonType;
	private PDSeason pdSeason;
	private AppServerCache appServerCache;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	public long getPLPCFinishingMethod(long customerID, long productID, long sizeID)
			throws ServerArchipelException {
		return pdProductListPerCustomer.getPLPCFinishingMethod(customerID, productID, sizeID);
	}

	public long getFinishingMethodForProductSizeFM(long customerID, long productID, long sizeID,
			long finishingMethodID) throws ServerArchipelException {
		return pdProductListPerCustomer.getFinishingMethodForProductSizeFM(customerID, productID,
				sizeID, finishingMethodID);
	}

	public List getAllGeneralPriceLists(String visibleColumn, SelectionCriteria sc)
			throws ServerArchipelException {
		return pdGeneralPriceList.getCollectionForGrid(visibleColumn, sc);
	}

	public List<PriceListPerCustomer> getAllPriceListPerCustomers(SelectionCriteria sc,
			boolean onlyActive) throws ServerArchipelException {
		return pdPriceListPerCustomer.getCollection(sc, onlyActive);
	}

	public boolean checkLifeSpanPriceListPerCustomer(long id, long lstartDate, long lendDate,
			List<String> additionalWhereFields, List<Long> additionalWhereValues)
			throws ServerArchipelException {
		Date startDate = ABSDateUtils.fromLongToDate(lstartDate);
		Date endDate = ABSDateUtils.fromLongToDate(lendDate);
		return pdPriceListPerCustomer.checkLifeSpan(id, startDate, endDate, additionalWhereFields,
				additionalWhereValues);
	}

	public List<DiscountListPerCustomer> getAllDiscountListPerCustomers(SelectionCriteria sc,
			boolean onlyActive) throws ServerArchipelException {
		return pdDiscountListPerCustomer.getCollection(sc, onlyActive);
	}

	public boolean existsCustomerSpecificPrice(long customerId, int priceListType)
			throws ServerArchipelException {
		return pdPriceListPerCustomer.existsCustomerSpecificPrice(customerId, priceListType);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void saveAllCustomerDiscounts(int priceType, List<? extends GenericDiscount> lines)
			throws ServerArchipelException {

		switch (priceType) {
		case 1:
			pdCustomerWashDiscount.storeAllCustomerWashDiscounts(lines);
			break;
		case 2:
			pdCustomerRentDiscount.storeAllCustomerRentDiscounts(lines);
			break;
		case 5:
			pdCustomerWeightDiscount.storeAllCustomerWeightDiscounts(lines);
			break;
		}

	}

	@Override
	@AbsTransactional(doCommit = true)
	public void saveAllCustomerPrices(int priceType, PersistentObject parentPO, List prices)
			throws ServerArchipelException {

		boolean contractPrices = (parentPO instanceof ContractEmbTemp)
				|| (parentPO instanceof ContractEmbTempLine);

		Main.getBean(PricesPDHelper.class).saveAllCustomerPrices(priceType, parentPO, prices,
				contractPrices);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void saveAllCustomerDiscounts(int priceType, PersistentObject parentPO, List discounts)
			throws ServerArchipelException {
		Main.getBean(PricesPDHelper.class).saveAllCustomerDiscounts(priceType, parentPO, discounts);
	}

	@Override
	public List getAllCustomerPrices(int priceType, PersistentObject parentPO)
			throws ServerArchipelException {
		return Main.getBean(PricesPDHelper.class).getAllCustomerPrices(priceType, parentPO);
	}

	@Override
	public List getAllCustomerDiscounts(int priceType, PersistentObject parentPO)
			throws ServerArchipelException {
		return Main.getBean(PricesPDHelper.class).getAllCustomerDiscounts(priceType, parentPO);
	}

	@Override
	public List getAllBudgetProtectionCustomerPrices(PersistentObject parentPO, int priceComponent)
			throws ServerArchipelException {
		return Main.getBean(PricesPDHelper.class).getAllBudgetProtectionCustomerPrices(parentPO,
				priceComponent);
	}

	@Override
	public GenericPrice findPrice(int priceType, PersistentObject po, long ldate)
			throws ServerArchipelException {
		Date date = ABSDateUtils.fromLongToDate(ldate);
		return contractService.findPrice(priceType, po, date);
	}

	@Override
	public GenericPrice findPriceWithVolume(int priceType, PersistentObject po, long ldate, int qty)
			throws ServerArchipelException {
		Date date = ABSDateUtils.fromLongToDate(ldate);
		// Have the helper look up the wash COG price separately.
		Main.getBean(PricesPDHelper.class).setWashCOGPriceSeparate(true);
		return Main.getBean(PricesPDHelper.class).findPriceWithVolume(priceType, po, date, qty);
	}

	@Override
	public CustomerWashPrice findCustomerWashPrice(ProductListPerCustomer plpc, long ldate,
			int washPriceType) throws ServerArchipelException {
		Date date = ABSDateUtils.fromLongToDate(ldate);
		return (CustomerWashPrice) Main.getBean(PricesPDHelper.class).findCustomerWashPriceDiscount(
				plpc, date, true, true, true, washPriceType);
	}

	@Override
	public GenericDiscount findDiscount(int priceType, PersistentObject po, long ldate)
			throws ServerArchipelException {
		Date date = ABSDateUtils.fromLongToDate(ldate);
		return Main.getBean(PricesPDHelper.class).findDiscount(priceType, po, date);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void deleteCustomerPrice(int priceType, GenericPrice price)
			throws ServerArchipelException {
		Main.getBean(PricesPDHelper.class).deleteCustomerPrice(priceType, price);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void deleteCustomerDiscount(int priceType, GenericDiscount discount)
			throws ServerArchipelException {
		Main.getBean(PricesPDHelper.class).deleteCustomerDiscount(priceType, discount);
	}

	@Override
	public Map<Integer, Integer> getSpecificPriceListPriorities(long customerID, long ldate)
			throws ServerArchipelException {
		Date date = ABSDateUtils.fromLongToDate(ldate);
		return Main.getBean(PricesPDHelper.class).getSpecificPriceListPriorities(customerID, date);
	}

	@Override
	public Map<Integer, Integer> getSpecificDiscountListPriorities(long customerID, long ldate)
			throws ServerArchipelException {
		Date date = ABSDateUtils.fromLongToDate(ldate);
		return Main.getBean(PricesPDHelper.class).getSpecificDiscountListPriorities(customerID,
				date);
	}

	/*
	 * Finds the changes-per-week rent prices of the product list per customer that apply today.
	 */
	public List getCurrentCWRentPrices(ProductListPerCustomer plpc,
			boolean matchExactCustomerFrequency) throws ServerArchipelException {
		return Main.getBean(PricesPDHelper.class).findChangesPerWeekPrices(plpc,
				Date.valueOf(LocalDate.now()), true, matchExactCustomerFrequency);
	}

	public List getCurrentWashPrices(ProductListPerCustomer plpc) throws ServerArchipelException {
		return Main.getBean(PricesPDHelper.class).findWashPrices(plpc,
				Date.valueOf(LocalDate.now()));
	}

	public Map<Integer, GenericPrice> getAllProductListPerCustomerPrices(ProductListPerCustomer plpc)
			throws ServerArchipelException {
		return contractService.getAllProductListPerCustomerPrices(plpc);
	}

	public GenericRentPrice getDefaultWearerInventoryPrice(int noOfChanges, long customerID,
			long productID, long sizeDefinitionID, long finishingMethodID, long ldate,
			boolean useSysSettingSetPricePerChange, boolean fromWearerInv)
			throws ServerArchipelException {
		Date date = ABSDateUtils.fromLongToDate(ldate);

		try {
			useSysSettingSetPricePerChange = useSysSettingSetPricePerChange
					&& systemSettingsAndModulesMgr.getBooleanSettingValue("SETPRICEPERCHANGE");

		} catch (Exception e) {
			useSysSettingSetPricePerChange = false;
		}

		return Main.getBean(PricesPDHelper.class).findChangesPerWeekPrice(2,
				noOfChanges, customerID, productID, sizeDefinitionID, finishingMethodID, date,
				false, useSysSettingSetPricePerChange, fromWearerInv);
	}

	public PersistentObject getPriceListPerMarketSegment(long id) throws ServerArchipelException {
		PriceListPerMarketSegment obj = new PriceListPerMarketSegment(id);
		pdPriceListPerMarketSegment.load(obj);
		return obj;
	}

	@AbsTransactional(doCommit = true)
	public long addPriceListPerMarketSegment(PriceListPerMarketSegment obj)
			throws ServerArchipelException {
		return pdPriceListPerMarketSegment.create(obj);
	}

	@AbsTransactional(doCommit = true)
	public void updatePriceListPerMarketSegment(PriceListPerMarketSegment obj)
			throws ServerArchipelException {
		pdPriceListPerMarketSegment.store(obj);
	}

	@AbsTransactional(doCommit = true)
	public void deletePriceListPerMarketSegment(long id) throws ServerArchipelException {
		pdPriceListPerMarketSegment.remove(id);
	}

	public int getSpecificPriceListPriority(long customerID, int priceType, long ldate)
			throws ServerArchipelException {
		Date date = ABSDateUtils.fromLongToDate(ldate);
		return Main.getBean(PricesPDHelper.class).getSpecificPriceListPriority(customerID,
				priceType, date);
	}

	public List<Season> getAllSeasonsForSeasonType(long seasonTypeID)
			throws ServerArchipelException {

		SeasonType st = new SeasonType(seasonTypeID);
		pdSeasonType.loadInfo(st);

		List<Season> seasons = pdSeason.loadAll(seasonTypeID);

		Iterator<Season> it = seasons.iterator();
		while (it.hasNext()) {
			Season s = it.next();
			s.setSeasonType(st);
		}

		return seasons;
	}

	/*
	 * Returns all seasons for the given product/size/finishing method
	 */
	public List<Season> getSeasonsForProductSizeFM(long customerID, long productID, long sizeID,
			long finishingMethodID) throws ServerArchipelException {
		return pdSeason.getSeasonsForProductSizeFM(customerID, productID, sizeID, finishingMethodID);
	}

	public List<Season> getSeasonsForProductSizeFM(long customerID, long productID, long sizeID,
			long finishingMethodID, boolean filterDate) throws ServerArchipelException {
		return pdSeason.getSeasonsForProductSizeFM(customerID, productID, sizeID, finishingMethodID,
				filterDate);
	}

	public List<Season> getSeasonsForProductSizeFM(long customerID, long productID, long sizeID,
			long finishingMethodID, boolean filterDate, boolean checkSize)
			throws ServerArchipelException {
		return pdSeason.getSeasonsForProductSizeFM(customerID, productID, sizeID, finishingMethodID,
				filterDate, checkSize);
	}

	public List<Season> getSeasonsForPLPC(long customerID, long productID, long sizeID,
			long finishingMethodID, boolean filterDate, boolean checkSize)
			throws ServerArchipelException {

		return pdSeason.getSeasonsForPLPC(customerID, productID, sizeID, finishingMethodID,
				filterDate, checkSize);
	}

	@Override
	public boolean existsPLPCForSeasonType(long seasonTypeID) throws ServerArchipelException {
		return pdSeasonType.existsPLPCForSeasonType(seasonTypeID);
	}

	public List<Season> getAllPLPCSeasons(long plpcID) throws ServerArchipelException {

		long seasonTypeID = pdProductListPerCustomer.getSeasonTypeID(plpcID);

		if (seasonTypeID <= 0) {
			return null;
		}

		SeasonType st = new SeasonType(seasonTypeID);
		pdSeasonType.loadInfo(st);

		List<Season> seasons = pdSeason.loadAll(seasonTypeID);

		Iterator<Season> it = seasons.iterator();
		while (it.hasNext()) {
			Season s = it.next();
			s.setSeasonType(st);
		}

		return seasons;
	}

	public boolean isCustomerVisited(long lvisitDate, long customerID, boolean checkNonBusinessDays)
			throws ServerArchipelException {

		Date visitDate = ABSDateUtils.fromLongToDate(lvisitDate);

		DeliverySchemeProcedures deliverySchemesProcedures = Main
				.getBean(DeliverySchemeProcedures.class);

		return deliverySchemesProcedures.isCustomerVisited(visitDate, customerID,
				checkNonBusinessDays);
	}

	public boolean isCustomerVisitedOrHasMovedInStop(long lvisitDate, long customerID,
			boolean checkNonBusinessDays, boolean weekCheck) throws ServerArchipelException {

		Date visitDate = ABSDateUtils.fromLongToDate(lvisitDate);

		DeliverySchemeProcedures deliverySchemesProcedures = Main
				.getBean(DeliverySchemeProcedures.class);

		return deliverySchemesProcedures.isCustomerVisitedOrHasMovedInStop(visitDate, customerID,
				checkNonBusinessDays, weekCheck);
	}

	@Override
	public List getProductsInServiceDataContainer(SelectionCriteria sc, boolean loadPrices,
			boolean loadRentalQuantity, boolean loadOnlyActivePlpc) throws ServerArchipelException {

		boolean ssCOGEnabled = false;
		try {
			// The flag is only set to true if it is in effect. Otherwise, it stays false.
			ssCOGEnabled = systemSettingsAndModulesMgr
					.getBooleanSettingValue("CHARGEWASHCOGCHG/WEEK")
					&& systemSettingsAndModulesMgr.getIntSettingValue("CHANGESWEEKRELATEDTOMAX") == 2;
		} catch (Exception e) {
		}

		int access = 0;
		try {
			access = systemSettingsAndModulesMgr.getIntSettingValue("PRICEACCESS");
		} catch (Exception e) {
		}
		boolean displayPrices = access > 1;
		try {
			access = systemSettingsAndModulesMgr.getIntSettingValue("DISCOUNTACCESS");
		} catch (Exception e) {
		}
		boolean displayDiscounts = (access == 2) || (access == 3);

		boolean recordOnSite = systemSettingsAndModulesMgr.getBooleanSettingValue("RECORDONSITEINVENTORY");

		ProductsInServiceTableRowHelper tableRowHelper = new ProductsInServiceTableRowHelper(
				appServerCache, getSession().getCurrentLanguage(),
				systemSettingsAndModulesMgr.hasModule(ABSModules.UNDERUSE), recordOnSite,
				ssCOGEnabled, displayPrices, displayDiscounts);

		ProductInServiceTableHelper helper = Main.getBean(ProductInServiceTableHelper.class);
		helper.initialize(tableRowHelper, loadPrices, loadRentalQuantity, recordOnSite,
				loadOnlyActivePlpc);

		return helper.dynamicGetCollection(sc);
	}

	public List<String> getPriceIndexCodes(SelectionCriteria sc) throws ServerArchipelException {
		return pdGeneralPriceList.getPriceIndexCodes(sc);
	}

	public double getRentProductPricePerCustomer(long customerID, long productID)
			throws ServerArchipelException {
		return Main.getBean(PricesPDHelper.class).findCustomerProductPrice(customerID, productID,
				Date.valueOf(LocalDate.now()));
	}

	public List existsProductListPerCustomer(ProductListPerCustomer plpc)
			throws ServerArchipelException {
		int val = pdProductListPerCustomer.existsProductListPerCustomer(plpc);
		List al = new ArrayList(2);
		al.add(val);
		al.add(plpc);
		return al;
	}

	@Override
	public int existsPLPC(ProductListPerCustomer plpc) throws ServerArchipelException {
		return pdProductListPerCustomer.existsProductListPerCustomer(plpc, false);
	}

	@Override
	public int existsPLPC(ProductListPerCustomer plpc, boolean sizeStar)
			throws ServerArchipelException {
		return pdProductListPerCustomer.existsProductListPerCustomer(plpc, false, sizeStar);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void changeFinishingMethod(CallbackObject pl, String dialogCode,
			List<ProductListPerCustomer> plpcOld, List<ProductListPerCustomer> plpcNew,
			List<Integer> val, long minDepID, long maxDepID, long minDepCode, long maxDepCode,
			long minDipID, long maxDipID, long minDipCode, long maxDipCode, long minFunctionID,
			long maxFunctionID, String minFunctionCode, String maxFunctionCode, long reasonCodeID,
			String reasonCode, boolean includeAlsoPrices) throws ServerArchipelException {

		contractService.changeFinishingMethod(pl, dialogCode, plpcOld, plpcNew, val, minDepID,
				maxDepID, minDepCode, maxDepCode, minDipID, maxDipID, minDipCode, maxDipCode,
				minFunctionID, maxFunctionID, minFunctionCode, maxFunctionCode, reasonCodeID,
				reasonCode, includeAlsoPrices);
	}

}
