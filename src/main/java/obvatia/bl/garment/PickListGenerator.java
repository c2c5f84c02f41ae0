package obvatia.bl.garment;

import obvatia.dal.DbUtils;
import obvatia.dal.garment.PDPickList;
import obvatia.exceptions.ServerArchipelException;

import java.util.Date;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Makes pick lists for work orders and completes them: one pick list per work order's stock room,
 * a line per reserved product size, to be picked from the locations holding its stock (the
 * fullest first); a pick list is processed once all its lines are picked (or completed with differences).
 */
@Service
@Scope("prototype")
public class PickListGenerator {

	private PDPickList pdPickList;

	public void processWOForPickList(List<WorkOrder> workOrders) throws ServerArchipelException {
		for (WorkOrder wo : workOrders) {
			long stockRoomID = DbUtils.queryLong(-1, "select PROCESSINGSTOCKROOM_ID from WORKORDER where WORKORDER_ID = ?", wo.getID());
			if (stockRoomID <= 0) {
				continue;
			}
			PickList pl = new PickList();
			pl.setPicklistNumber(DbUtils.queryLong(1, "select nvl(max(PICKLISTNUMBER), 0) + 1 from PICKLIST"));
			pl.setStockRoomID(stockRoomID);
			pl.setBusinessUnitID(wo.getBusinessUnit() == null ? -1 : wo.getBusinessUnit().getID());
			pl.setPickDate(new Date());
			pdPickList.create(pl);
			for (Object[] row : DbUtils.queryRows("select wolr.WORKORDERLINE_ID, wolr.STOCKRESERVATIONPERGRADE_ID, wolr.QUANTITY, wol.PRODUCT_LINK_ID, "
					+ "wol.SIZEDEFINITION_LINK_ID from WORKORDERLINERESERVATION wolr, WORKORDERLINE wol where wol.WORKORDERLINE_ID = wolr.WORKORDERLINE_ID "
					+ "and wol.WORKORDER_ID = ? and wolr.STOCKTYPE = 1 and wolr.QUANTITY > 0", wo.getID())) {
				long lineID = DbUtils.queryLong(-1, "select SEQ_PICKLISTLINE.nextval from DUAL");
				DbUtils.update("insert into PICKLISTLINE (PICKLISTLINE_ID, PICKLIST_ID, PRODUCT_ID, SIZEDEFINITION_ID, QUANTITY) values (?, ?, ?, ?, ?)", lineID,
						pl.getID(), row[3], row[4], row[2]);
				DbUtils.update("insert into PICKLISTLINEORIGIN (PICKLISTLINEORIGIN_ID, PICKLIST_ID, PICKLISTLINE_ID, WORKORDER_ID, WORKORDERLINE_ID, QUANTITY) "
						+ "values (?, ?, ?, ?, ?, ?)", DbUtils.queryLong(-1, "select SEQ_PICKLISTLINEORIGIN.nextval from DUAL"), pl.getID(), lineID, wo.getID(), row[0],
						row[2]);
				long toPick = DbUtils.asLong(row[2]);
				for (Object[] location : DbUtils.queryRows("select STOCKROOMLOCATION_ID, QTYNONUNIQUE from STOCKQUANTITY where STOCKRESERVATIONPERGRADE_ID = ? "
						+ "and QTYNONUNIQUE > 0 order by QTYNONUNIQUE desc", row[1])) {
					if (toPick <= 0) {
						break;
					}
					long qty = Math.min(toPick, DbUtils.asLong(location[1]));
					DbUtils.update("insert into PICKLISTLINELOCATION (PICKLISTLINELOCATION_ID, PICKLISTLINE_ID, STOCKROOMLOCATION_ID, QTYTOPICK, QTYPICKED) "
							+ "values (?, ?, ?, ?, 0)", DbUtils.queryLong(-1, "select SEQ_PICKLISTLINELOCATION.nextval from DUAL"), lineID, location[0], qty);
					toPick -= qty;
				}
			}
		}
	}

	/**
	 * The line's locations are picked in full (unless picked with differences: the line is then marked so and counts as done with what was
	 * picked); the pick list is processed when all its lines are.
	 */
	public void processCompletePicking(long pickListID, long pickListLineID, boolean pickedWithDifferences) throws ServerArchipelException {
		if (!pickedWithDifferences) {
			DbUtils.update("update PICKLISTLINELOCATION set QTYPICKED = QTYTOPICK where PICKLISTLINE_ID = ?", pickListLineID);
		} else {
			DbUtils.update("update PICKLISTLINE set PICKWITHDIFF = 'Y' where PICKLISTLINE_ID = ?", pickListLineID);
		}
		if (DbUtils.queryLong(0, "select count(*) from PICKLISTLINELOCATION pll, PICKLISTLINE pl where pl.PICKLISTLINE_ID = pll.PICKLISTLINE_ID "
				+ "and pl.PICKLIST_ID = ? and nvl(pl.PICKWITHDIFF, 'N') <> 'Y' and nvl(pll.QTYPICKED, 0) < nvl(pll.QTYTOPICK, 0)", pickListID) == 0) {
			DbUtils.update("update PICKLIST set STATUS = 2, INPROCESSATWORKSTATION_ID = null where PICKLIST_ID = ?", pickListID);
		}
	}
}
