/*
 * Changes flags on unique items through direct SQL via DbUtils and two persistence beans taken
 * from Main. One method follows a wearer inventory's change of maximum with the return flag on its
 * garments and then stores the inventory. The other puts a flag on, or removes it from, every
 * non-ragged item that lacks or has it.
 */
package obvatia.dal.scan;

import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.garment.WearerInventory;
import obvatia.dal.DbUtils;
import obvatia.dal.garment.PDWearerInventory;
import obvatia.dto.billing.FlagsProcessingDTO;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Component;

/** Attaches flags to, or removes them from, the unique items that a filter selects. */
@Component
public class FlagsProcessor {

	/**
	 * Applies a quantity change of the route transaction (new maximum in number value 1, changes per week in number value 2)
	 * to the wearer inventory. A decrease adds the surplus to the quantity to be returned and, when the return flag setting
	 * names a flag, attaches it to that many of the inventory's garments that lack it (newest first); an increase removes
	 * that flag from the inventory's garments. With the MAKECIRC=MAXONCHANGEMAX setting the circulation follows the maximum.
	 */
	public void processAttachOrRemoveFlags(FlagsProcessingDTO dto) throws ServerArchipelException {
		WearerInventory wi = dto.getWearerInventory();
		int newMax = (int) dto.getRouteTransaction().getNumberValue1();
		// Computed from the old maximum before it is overwritten below. For example, old 10 and
		// new 7 give 3 surplus items to return; new 12 gives -2.
		int surplus = wi.getMaxInventory() - newMax;
		long returnFlagID = dto.getSettingFlagReturnItems();
		// Must run before setMaxInventory, which replaces the value saved here.
		wi.setTemporaryMaxInventory(wi.getMaxInventory());
		wi.setMaxInventory(newMax);
		wi.setChangesPerWeek((int) dto.getRouteTransaction().getNumberValue2());
		if (dto.getMakeCircEqualToMaxOnChangeMax() == 1) {
			wi.setCircInventory(newMax);
		}
		if (surplus > 0) {
			wi.setQtyToBeReturnedDecreaseMax(wi.getQtyToBeReturnedDecreaseMax() + surplus);
			if (returnFlagID > 0) {
				// Only items not already carrying the return flag are chosen, highest ID first. At
				// most surplus of them are flagged, and fewer when the inventory has fewer such
				// items.
				List<Long> items = DbUtils.queryLongs("select UNIQUEITEM_ID from UNIQUEITEMNONPOOL where WEARERINVENTORY_ID = ? and UNIQUEITEM_ID not in"
						+ " (select UNIQUEITEM_ID from UNIQUEITEMFLAG where FLAG_ID = ?) order by UNIQUEITEM_ID desc", wi.getID(), returnFlagID);
				// The start date is the DTO's current date when set, otherwise now.
				java.sql.Date startDate = new java.sql.Date((dto.getCurrentDate() != null ? dto.getCurrentDate() : new java.util.Date()).getTime());
				for (Long uniqueItemID : items.subList(0, Math.min(surplus, items.size()))) {
					DbUtils.update("insert into UNIQUEITEMFLAG (UNIQUEITEM_ID, FLAG_ID, STARTDATE) values (?, ?, ?)", uniqueItemID, returnFlagID, startDate);
				}
			}
		} else if (surplus < 0 && returnFlagID > 0) {
			// An increase removes the return flag from the inventory's items through
			// PDUniqueItemFlag; an unchanged maximum touches no flags.
			Main.getBean(PDUniqueItemFlag.class).removeUniqueItemFlagsForWearerInv(wi.getID(), returnFlagID);
		}
		// Stored in every case, so the new maximum, changes per week and circulation persist even
		// when no flag changed.
		Main.getBean(PDWearerInventory.class).store(wi);
	}

	/**
	 * Puts the flag (from the date, with the remark) on the items that the count of PDUniqueItemFlag.getCountForUniqueItemsFlag
	 * selects, or takes it off them (putFlag false).
	 */
	public void putUniqueItemsFlag(obvatia.callback.CallbackObject pl, boolean putFlag, obvatia.bl.garment.Flag flag, String remark, java.util.Date date,
			obvatia.bl.scan.UniqueItemsSelectFilter filter) throws ServerArchipelException {
		// putFlag chooses between not exists and exists. The insert therefore adds only items
		// lacking the flag, and the delete touches only items having it. The flag ID in the
		// subquery is bound as the last parameter.
		String items = " from UNIQUEITEM UI where " + PDUniqueItemFlag.NOT_RAGGED + " and " + (putFlag ? "not " : "")
				+ "exists (select 1 from UNIQUEITEMFLAG F where F.UNIQUEITEM_ID = UI.UNIQUEITEM_ID and F.FLAG_ID = ?)";
		if (putFlag) {
			DbUtils.update("insert into UNIQUEITEMFLAG (UNIQUEITEM_ID, FLAG_ID, STARTDATE, FREETEXTITEM) select UI.UNIQUEITEM_ID, ?, ?, ?" + items,
					flag.getID(), new java.sql.Date((date != null ? date : new java.util.Date()).getTime()), remark, flag.getID());
		} else {
			DbUtils.update("delete from UNIQUEITEMFLAG where FLAG_ID = ? and UNIQUEITEM_ID in (select UI.UNIQUEITEM_ID" + items + ")", flag.getID(), flag.getID());
		}
	}
}
