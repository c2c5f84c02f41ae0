/*
 * Resolves what a scanned unique item belongs to, namely its distribution point, delivery point
 * and customer, and derives the customer-specific limits and wash-counting decision that scanning
 * needs. The instance load methods fill missing related objects through the data-access fields, so
 * that the static getters can then read them without database access. The static getters walk pool
 * and non-pool item shapes through fixed fallback chains and return -1 or null when nothing
 * matches. Washes and repairs limits prefer the customer's product-list entry and fall back to the
 * product's own value when that entry is absent or not positive.
 */
package obvatia.bl.scan;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.RouteAndDateDeterminationService;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.garment.PDGarmentDispenser;
import obvatia.dal.garment.PDLocker;
import obvatia.dal.rest.PDCustomerRest;
import obvatia.dal.scan.PDScan;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dal.scan.PDUniqueItemFixedInfo;
import obvatia.dal.scan.PDUniqueItemFlag;
import obvatia.dal.scan.PDUniqueItemRoute;
import obvatia.exceptions.ServerArchipelException;
import obvatia.spring.IABSInjectable;

import java.sql.Date;

public class ScanningService implements MethodObject, IABSInjectable {
	protected PDUniqueItem				pdUniqueItem;
	protected PDUniqueItemFlag			pdUniqueItemFlag;
	protected PDRoute					pdRoute;
	protected PDScan					pdScan;
	protected PDUniqueItemRoute			pdUniqueItemRoute;
	protected PDProductListPerCustomer	pdProductListPerCustomer;
	private AppServerCache				appServerCache;

	protected PDUniqueItemFixedInfo		pdUniqueItemFixedInfo;


	private PDDistributionPoint			pdDistributionPoint;

	private PDGarmentDispenser			pdGarmentDispenser;
	private PDLocker					pdLocker;
	private PDCustomerRest				pdCustomerRest;
	protected RouteAndDateDeterminationService	routeAndDateDeterminationService;

	/**
	 * Distribution point data is loaded before the delivery point. For non-pool items, this step
	 * also assigns the wearer's customer.
	 */
	protected void loadUniqueItemRelatedInfo(UniqueItem uniqueItem) throws ServerArchipelException {
		loadDistributionPointRelatedInfo(uniqueItem);
		loadDeliveryPoint(uniqueItem);
	}

	/**
	 * Returns true for any non-null argument, so callers pass null when the item is not inside an
	 * OR pack.
	 */
	protected static boolean isORPackContent(UniqueItem uniqueORPack) {
		return uniqueORPack != null;
	}

	protected static boolean isORPack(UniqueItem uniqueItem) {
		// pool item kind 3 marks an OR package
		return uniqueItem.getPoolItem() == 3;
	}

	/**
	 * A pool item with neither a current nor a last distribution point, but with a related
	 * customer, only gets its customer info loaded and then returns at the null check. Otherwise
	 * the distribution point info is loaded, and a non-pool item's wearer takes the customer of
	 * that point's department.
	 */
	private void loadDistributionPointRelatedInfo(UniqueItem uniqueItem) throws ServerArchipelException {
		DistributionPoint distributionPoint = getUniqueItemDistributionPoint(uniqueItem);

		if (uniqueItem instanceof UniqueItemPool && distributionPoint == null && uniqueItem.getRelatedCustomer() != null) {
			pdCustomerRest.loadCustomerInfoForScanning(uniqueItem.getRelatedCustomer());
		}

		if (distributionPoint == null)
			return;
		pdDistributionPoint.loadInfoForScanning(distributionPoint);
		if (uniqueItem instanceof UniqueItemNonPool) {
			UniqueItemNonPool uniqueItemNonPool = (UniqueItemNonPool) uniqueItem;
			uniqueItemNonPool.getWearerEmployment().getWearer().setCustomer(distributionPoint.getDepartment().getCustomer());
		}
	}

	/**
	 * Acts only on non-pool items whose employment has no direct delivery point. A dispenser
	 * lacking a delivery point is loaded first; the locker is loaded only when that dispenser
	 * condition fails. Pool items are left untouched.
	 */
	public void loadDeliveryPoint(UniqueItem uniqueItem) throws ServerArchipelException {
		if (uniqueItem instanceof UniqueItemNonPool) {
			UniqueItemNonPool uniqueItemNonPool = (UniqueItemNonPool) uniqueItem;

			if (uniqueItemNonPool.getWearerEmployment().getDeliveryPoint() == null) {
				if (uniqueItemNonPool.getWearerEmployment().getGarmentDispenser() != null && uniqueItemNonPool.getWearerEmployment().getGarmentDispenser().getDeliveryPoint() == null) {
					pdGarmentDispenser.loadInfo(uniqueItemNonPool.getWearerEmployment().getGarmentDispenser());
				} else if (uniqueItemNonPool.getWearerEmployment().getLocker() != null && uniqueItemNonPool.getWearerEmployment().getLocker().getDeliveryPoint() == null) {
					pdLocker.loadInfo(uniqueItemNonPool.getWearerEmployment().getLocker());
				}
			}
		}
	}

	/**
	 * The first present source wins: the direct delivery point, then the dispenser, then the
	 * locker. The chosen source is not skipped when its delivery point is null, so a dispenser
	 * with no delivery point yields -1 even if a locker has one.
	 */
	public static long getDeliveryPointIDForUniqueItemNonPool(UniqueItemNonPool uniqueItemNonPool) {
		DeliveryPoint delPoint = null;
		WearerEmployment wearerEmployment = uniqueItemNonPool.getWearerEmployment();
		if (wearerEmployment.getDeliveryPoint() != null)
			delPoint = wearerEmployment.getDeliveryPoint();
		else if (wearerEmployment.getGarmentDispenser() != null)
			delPoint = wearerEmployment.getGarmentDispenser().getDeliveryPoint();
		else if (wearerEmployment.getLocker() != null)
			delPoint = wearerEmployment.getLocker().getDeliveryPoint();
		return delPoint != null ? delPoint.getID() : -1;
	}

	/**
	 * For pool items the current distribution point takes priority. If it exists but lacks a
	 * delivery point, the result is -1 without consulting the last distribution point info. Any
	 * other item type gives -1.
	 */
	public static long getDeliveryPointID(UniqueItem uniqueItem) {
		if (uniqueItem instanceof UniqueItemNonPool) {
			return getDeliveryPointIDForUniqueItemNonPool((UniqueItemNonPool) uniqueItem);
		} else if (uniqueItem instanceof UniqueItemPool) {
			UniqueItemPool uniqueItemPool = (UniqueItemPool) uniqueItem;
			if (uniqueItemPool.getDistributionPoint() != null) {
				return uniqueItemPool.getDistributionPoint().getDeliveryPoint() != null ? uniqueItemPool.getDistributionPoint().getDeliveryPoint().getID() : -1;
			} else if (uniqueItemPool.getLastDistributionPointInfo() != null) {
				return uniqueItemPool.getLastDistributionPointInfo().getDeliveryPoint() != null ? uniqueItemPool.getLastDistributionPointInfo().getDeliveryPoint().getID() : -1;
			}
		}
		return -1;
	}

	/**
	 * Gives -1 when getCustomer finds no customer.
	 */
	public static long getCustomerId(UniqueItem uniqueItem) {
		Customer customer = getCustomer(uniqueItem);
		return customer != null ? customer.getID() : -1;
	}

	/**
	 * The fallback order is the item's own customer, then a pool item's last customer, then the
	 * customer of the department of its last distribution point. Non-pool items use only the first
	 * source.
	 */
	public static Customer getCustomer(UniqueItem uniqueItem) {
		if (uniqueItem.getCustomer() != null) {
			return uniqueItem.getCustomer();
		} else if (uniqueItem instanceof UniqueItemPool && ((UniqueItemPool) uniqueItem).getLastCustomer() != null) {
			return ((UniqueItemPool) uniqueItem).getLastCustomer();
		} else if (uniqueItem instanceof UniqueItemPool && ((UniqueItemPool) uniqueItem).getLastDistributionPointInfo() != null) {
			return ((UniqueItemPool) uniqueItem).getLastDistributionPointInfo().getDepartment().getCustomer();
		}
		return null;
	}

	/**
	 * The looked-up product list entry is stored on the item so later calls reuse it, but a null
	 * lookup is retried on each call. For example, an entry with max washes 0 and a product with
	 * 50 returns 50.
	 */
	public int getMaxWashes(UniqueItem uniqueItem) throws ServerArchipelException {
		if (uniqueItem.getPlpc() == null)
			uniqueItem.setPlpc(getProductListPerCustomer(null, uniqueItem));
		return uniqueItem.getPlpc() != null && uniqueItem.getPlpc().getMaxWashes() > 0 ? uniqueItem.getPlpc().getMaxWashes() : uniqueItem.getProduct().getMaxWashes();
	}

	/**
	 * For pool items the current distribution point is used, falling back to the last one. Any
	 * other subtype gives null.
	 */
	protected DistributionPoint getUniqueItemDistributionPoint(UniqueItem uniqueItem) {
		DistributionPoint distributionPoint = null;
		if (uniqueItem instanceof UniqueItemPool) {
			UniqueItemPool poolItem = (UniqueItemPool) uniqueItem;
			distributionPoint = poolItem.getDistributionPoint();
			if (distributionPoint == null)
				distributionPoint = poolItem.getLastDistributionPointInfo(); // can be null
		} else if (uniqueItem instanceof UniqueItemNonPool) {
			distributionPoint = ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getDistributionPoint();
		}
		return distributionPoint;
	}

	/**
	 * Any existing fixed info is replaced by a fresh object keyed by the item ID, which is then
	 * filled from storage.
	 */
	protected void loadUniqueItemFixedInfo(UniqueItem uniqueItem) throws ServerArchipelException {
		uniqueItem.setUniqueItemFixedInfo(new UniqueItemFixedInfo(uniqueItem.getID()));
		pdUniqueItemFixedInfo.loadInfo(uniqueItem.getUniqueItemFixedInfo());
	}

	/**
	 * Scan types 1 and 2 read their own hour-interval setting, and every other type gives 0.
	 */
	private int getHourInterval(int scanType) throws ServerArchipelException {
		int intervalSetting = 0;
		switch (scanType) {
		case 1:
			intervalSetting = getIntSettingValue("INSCANALLOWHOURINTERVAL");
			break;
		case 2:
			intervalSetting = getIntSettingValue("OUTSCANALLOWHOURINTERVAL");
			break;
		default:
			break;
		}
		return intervalSetting;
	}

	/**
	 * The setting's first character chooses the scan where washes count; && binds tighter than ||.
	 * For example, with 'O' on an inscan (type 1), the count rises only when the interval is
	 * positive and the item's stay equals the cached inscan stay. Type 4 always counts, and other
	 * types never do.
	 */
	protected boolean shouldIncreaseWashes(UniqueItem uniqueItem, int scanType) throws ServerArchipelException {
		boolean shouldIncrease = false;

		// An empty setting string makes charAt(0) throw.
		char countWashesAt = getStringSettingValue(getCurrentPlant(), "COUNTWASHESAT").charAt(0);
		int hourInterval = getHourInterval(scanType);
		long inscanStayID = appServerCache.getStayID(1, 30, getCurrentLocale());
		long outscanStayID = appServerCache.getStayID(1, 20, getCurrentLocale());

		switch (scanType) {
		case 1: // inscan
			shouldIncrease = countWashesAt == 'I' || countWashesAt == 'O' && hourInterval > 0 && uniqueItem.getStay().getID() == inscanStayID;
			break;
		case 2: // outscan
			shouldIncrease = countWashesAt == 'O' || countWashesAt == 'I' && hourInterval > 0 && uniqueItem.getStay().getID() == outscanStayID;
			break;
		case 4:
			shouldIncrease = true;
			break;
		default:
		}
		return shouldIncrease;
	}

	/**
	 * The lookup key is customer, product, size and finishing method. Inside a pack, the pack's
	 * attributes are used instead of the item's.
	 */
	protected ProductListPerCustomer getProductListPerCustomer(UniqueItem uniqueORPack, UniqueItem uniqueItem) throws ServerArchipelException {
		Customer customer = getCustomer(uniqueItem);

		if (customer == null) // for pool items we can have not customer, then information from product can be used
			return null;

		if (isORPackContent(uniqueORPack)) {
			return pdProductListPerCustomer.getPLPCForScanning(null, customer.getID(), uniqueORPack.getProduct().getID(), uniqueORPack.getSizeDefinition().getID(), uniqueORPack.getFinishingMethod().getID());
		} else if (isORPack(uniqueItem)) {
			return pdProductListPerCustomer.getPLPCForScanning(null, customer.getID(), uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID());
		} else {
			ProductListPerCustomer plpc = pdProductListPerCustomer.getPLPCForScanning(null, customer.getID(), uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID());
			// The substitute is tried only when both a substitute product and a substitute size
			// exist, and it keeps the item's own finishing method.
			if (plpc == null && uniqueItem.getSubstituteProduct() != null && uniqueItem.getSubstituteSizeDefinition() != null) {
				plpc = pdProductListPerCustomer.getPLPCForScanning(null, customer.getID(), uniqueItem.getSubstituteProduct().getID(), uniqueItem.getSubstituteSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID());
			}
			return plpc;
		}

	}

	/**
	 * Unlike getMaxWashes, a freshly looked-up entry is not stored on the item. A null entry or a
	 * non-positive limit falls back to the product's maximum.
	 */
	protected int getMaxRepairs(UniqueItem uniqueItem) throws ServerArchipelException {
		ProductListPerCustomer plpc = uniqueItem.getPlpc() == null ? getProductListPerCustomer(null, uniqueItem) : uniqueItem.getPlpc();
		if (plpc == null || plpc.getMaxNumberOfRepairs() <= 0) {
			return uniqueItem.getProduct().getMaximumNumberOfRepairs();
		}
		return plpc.getMaxNumberOfRepairs();
	}

	/**
	 * Setting 0 fills the route and setting 1 sets the inscan delivery date. Any other value
	 * leaves the item unchanged.
	 */
	protected void determineRouteAndDeliveryDate(UniqueItem uniqueItem, Date scanDate) throws ServerArchipelException {
		int deliveryDetermination = getIntSettingValue("DELIVERYDETERMINATION");
		if (deliveryDetermination == 0) { // By route
			this.routeAndDateDeterminationService.determineAndFillRoute(uniqueItem, scanDate);
		} else if (deliveryDetermination == 1) { // Per scan
			this.routeAndDateDeterminationService.determineDeliveryDateInscan(uniqueItem, scanDate);
		}
	}
}
