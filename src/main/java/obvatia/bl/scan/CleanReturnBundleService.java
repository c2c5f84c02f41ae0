/*
 * Carries out the clean return of a unique bundle. It first deletes the bundle's container content
 * bundles. A bundle whose expiration date is today or earlier only gets a new status; any other
 * bundle gets a new status and stay taken from AppServerCache. Either way, a bundle history row
 * with transaction type 55 records the previous and new status and stay. For a non-expired bundle
 * with contents type "U", each linked unique item is loaded, moved to the clean-return stay, and
 * given a scan record with the same transaction type.
 */
package obvatia.bl.scan;

import obvatia.bl.HelperService;
import obvatia.bl.GenericService;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.delivery.PDContainerContentBundle;
import obvatia.dal.scan.PDScan;
import obvatia.dal.scan.PDUniqueBundle;
import obvatia.dal.scan.PDUniqueBundleHistory;
import obvatia.dal.scan.PDUniqueBundleItemLink;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.springframework.stereotype.Service;

@Service
public class CleanReturnBundleService extends GenericService
{
	private HelperService helperService;
	private PDContainerContentBundle pdContainerContentBundle;
	private PDUniqueBundle pdUniqueBundle;
	private PDUniqueBundleHistory pdUniqueBundleHistory;
	private PDUniqueItem pdUniqueItem;
	private PDUniqueBundleItemLink pdUniqueBundleItemLink;
	private PDScan pdScan;
	private PDDepartment pdDepartment;
	private PDDistributionPoint pdDistributionPoint;
	private AppServerCache appServerCache;



	/**
	 * Processes the clean return of a bundle; an expired bundle only gets a new status,
	 * otherwise the bundle and its unique items are moved to the clean stay.
	 */
	public void processCleanReturnBundle(UniqueBundle prevUniqueBundle) throws ServerArchipelException
	{
		long newStatusID;
		// The default is the current stay, so an expired bundle's history shows its stay
		// unchanged.
		long newStayID = prevUniqueBundle.getStay().getID();

		// A null expiration date never counts as expired, while a date equal to today does.
		boolean expiredBundle = prevUniqueBundle.getExpirationDate() != null && ABSDateUtils.compareSQLDates(prevUniqueBundle.getExpirationDate(), Date.valueOf(LocalDate.now())) <= 0;

		// The deletion runs for expired and non-expired bundles alike, before any status change.
		pdContainerContentBundle.deleteContainerContentBundles(prevUniqueBundle.getID());

		if (!expiredBundle)
		{
			// Status and stay IDs are resolved through AppServerCache by code with the default
			// locale.
			newStatusID = appServerCache.getStatusID("BN", "22", Locale.getDefault());
			newStayID = appServerCache.getStayID(4, 30, Locale.getDefault());

			pdUniqueBundle.updateUniqueBundleForCleanReturn(prevUniqueBundle.getID(), newStatusID, newStayID);
		}
		else
		{
			newStatusID = appServerCache.getStatusID("BN", "26", Locale.getDefault());
			// An expired bundle only has its STATUS_ID column updated, and its stay is left as it
			// was.
			updateUniqueBundleStatus(prevUniqueBundle.getID(), newStatusID);
		}

		createUniqueBundleHistoryCleanReturn(prevUniqueBundle, newStatusID, newStayID);

		// Items are processed only after the bundle and its history are written.
		if (!expiredBundle && "U".equals(prevUniqueBundle.getContentsType()))
			processUniqueItemsOnCleanReturn(prevUniqueBundle.getID());
	}

	private void processUniqueItemsOnCleanReturn(long uniqueBundleID) throws ServerArchipelException
	{
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("uniqueBundle", 1, uniqueBundleID, 9);
		// Reads the link rows whose uniqueBundle matches the given bundle ID.
		List<UniqueBundleItemLink> linkedUniqueItems = pdUniqueBundleItemLink.getCollection(sc);

		if (ABSCollectionsUtils.isEmpty(linkedUniqueItems))
			return;

		// The clean-return stay is looked up once and used for every item in the loop.
		long cleanReturnStayID = appServerCache.getStayID(1, 41, Locale.getDefault());
		for (UniqueBundleItemLink linkedUniqueItem : linkedUniqueItems)
		{
			// Links without a unique item are skipped.
			if (linkedUniqueItem.getUniqueItem() == null)
				continue;

			// The item is loaded first so the scan built afterwards sees its fields. The casts
			// that follow assume every linked item is a UniqueItemPool and throw
			// ClassCastException otherwise.
			pdUniqueItem.load(linkedUniqueItem.getUniqueItem());
			updateUniqueItemOnCleanReturn(linkedUniqueItem, cleanReturnStayID);
			createCleanReturnScanTransactions((UniqueItemPool) linkedUniqueItem.getUniqueItem());
		}
	}
	
	/**
	 * Sets one column through HelperService's generic update by table name and key column.
	 */
	private void updateUniqueBundleStatus(long uniqueBundleID, long statusID) throws ServerArchipelException
	{
		HashMap<String, Object> updateColumns = new HashMap<>();
		updateColumns.put("STATUS_ID", statusID);
		helperService.updateColumns("UNIQUEBUNDLE", "UNIQUEBUNDLE_ID", uniqueBundleID, updateColumns);
	}

	private void createUniqueBundleHistoryCleanReturn(UniqueBundle prevUniqueBundle, long newStatusID, long newStayID) throws ServerArchipelException
	{
		UniqueBundleHistory uniqueBundleHistory = new UniqueBundleHistory();
		uniqueBundleHistory.setUniqueBundle(new UniqueBundle(prevUniqueBundle.getID()));
		uniqueBundleHistory.setBusinessUnit(getSession().getCurrentBusinessUnit());
		uniqueBundleHistory.setScanTimestamp(Timestamp.valueOf(LocalDateTime.now()));
		uniqueBundleHistory.setTransactionType(new TransactionType(55L));
		uniqueBundleHistory.setDistributionPoint(prevUniqueBundle.getDistributionPoint());
		uniqueBundleHistory.setStatusId(newStatusID);
		uniqueBundleHistory.setStayId(newStayID);

		// Previous values come from the bundle passed in, which still holds its state from before
		// the return.
		uniqueBundleHistory.setPrevStatusId(prevUniqueBundle.getStatus().getID());
		uniqueBundleHistory.setPrevStayId(prevUniqueBundle.getStay().getID());

		uniqueBundleHistory.setScanStation(getSession().getWorkstationCode());
		uniqueBundleHistory.setDeliveryNoteNumber(prevUniqueBundle.getDeliveryNoteNumber());

		pdUniqueBundleHistory.create(uniqueBundleHistory);
	}

	/**
	 * Failures are only logged, so the loop goes on and the scan transaction for this item is
	 * still created.
	 */
	private void updateUniqueItemOnCleanReturn(UniqueBundleItemLink linkedUniqueItem, long stayID) throws ServerArchipelException
	{
		try
		{
			pdUniqueItem.updateUniqueItemOnCleanReturn((UniqueItemPool) linkedUniqueItem.getUniqueItem(), stayID);
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleWithLogOnly(ex, "Unique Item " + linkedUniqueItem.getUniqueItem().getID() + " not updated ");
		}
	}

	private void createCleanReturnScanTransactions(UniqueItemPool uniqueItem) throws ServerArchipelException
	{
		Scan scan = new Scan();
		scan.setBusinessUnit(getSession().getCurrentBusinessUnit());
		scan.setScanTimestamp(Timestamp.valueOf(LocalDateTime.now()));
		scan.setPrimaryID(uniqueItem.getPrimaryID());
		scan.setSecondaryID(uniqueItem.getSecondaryID());
		scan.setUniqueItemLink(new UniqueItemLink(uniqueItem.getID()));
		// Customer and distribution point links are set only when the item has a distribution
		// point, which is loaded together with its department to reach the customer.
		if (uniqueItem.getDistributionPoint() != null)
		{
			DistributionPoint distributionPoint = uniqueItem.getDistributionPoint();
			pdDistributionPoint.loadInfo(distributionPoint);
			pdDepartment.loadInfo(distributionPoint.getDepartment());

			scan.setCustomerLink(distributionPoint.getDepartment().getCustomer().makeCustomerLink());
			scan.setDistributionPointLink(distributionPoint.makeDistributionPointLink());
		}
		scan.setProductLink(new ProductLink(uniqueItem.getProduct().getID()));
		scan.setSizeDefinitionLink(new SizeDefinitionLink(uniqueItem.getSizeDefinition().getID()));
		scan.setStay(uniqueItem.getStay());
		scan.setStatus(uniqueItem.getStatus());

		scan.setScanStation(getSession().getWorkstationCode());
		if (uniqueItem.getUniqueItemFixedInfo() != null)
			scan.setIssueDate(uniqueItem.getUniqueItemFixedInfo().getLastIssueDate());
		if (uniqueItem.getUniqueItemRoute() != null)
			scan.setRoute(uniqueItem.getUniqueItemRoute().getLastOutRoute());
		scan.setPrevStay(uniqueItem.getPrevStay());
		scan.setTransactionType(new TransactionType(55L));
		scan.setCustomerOwned(uniqueItem.isCustomerOwned());

		Date today = Date.valueOf(LocalDate.now());
		// The year comes from getYearNumberOfWeek so it matches the week number next to it, not
		// necessarily the calendar year.
		scan.setYear(ABSDateUtils.getYearNumberOfWeek(today));
		scan.setWeek(ABSDateUtils.getWeekNumber(today));
		scan.setDayNo(ABSDateUtils.getABSDayOfWeek(today));

		pdScan.create(scan);
	}
}
