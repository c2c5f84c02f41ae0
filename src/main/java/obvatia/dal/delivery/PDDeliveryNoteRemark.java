/*
 * Answers date-range questions about a plant's delivery note remarks, each with one SQL statement
 * through DbUtils. A remark counts as active from DATEACTIVE inclusive up to DATEINACTIVE
 * exclusive, and a null DATEINACTIVE means the period has no end.
 */
package obvatia.dal.delivery;

import java.sql.Date;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/** The remarks printed on the delivery notes of a plant for a period (table DELIVERYNOTEREMARK). */
@Repository
public class PDDeliveryNoteRemark {

	/** The ID of the plant's remark active on the delivery date, or -1. */
	public long getActiveDeliveryNoteRemarkForPlantAndDeliveryDate(long plantID, Date deliveryDate) throws ServerArchipelException {
		// When several remarks of the plant are active on the date, the highest ID wins. The date
		// is bound twice, once for each bound of the period.
		return DbUtils.queryLong(-1, "select max(DELIVERYNOTEREMARK_ID) from DELIVERYNOTEREMARK where PLANT_ID = ? and DATEACTIVE <= ?"
				+ " and (DATEINACTIVE is null or DATEINACTIVE > ?)", plantID, deliveryDate, deliveryDate);
	}

	/** Whether packing notes carry the remark. */
	public boolean existsPackingNoteLinkedToDeliveryNoteRemark(long deliveryNoteRemarkID) throws ServerArchipelException {
		return DbUtils.queryLong(0, "select count(*) from PACKINGNOTE where DELIVERYNOTEREMARK_ID = ?", deliveryNoteRemarkID) > 0;
	}

	/** Ends the plant's other remarks that are still active on the date. */
	public void inactivateAllOtherDeliveryNoteRemarks(long plantID, Date dateInactive, long deliveryNoteRemarkID) throws ServerArchipelException {
		// Only remarks that began on or before the date and had not ended by then are cut. The
		// given ID is excluded, so that remark keeps its period.
		DbUtils.update("update DELIVERYNOTEREMARK set DATEINACTIVE = ? where PLANT_ID = ? and DELIVERYNOTEREMARK_ID <> ? and (DATEINACTIVE is null or DATEINACTIVE > ?)"
				+ " and DATEACTIVE <= ?", dateInactive, plantID, deliveryNoteRemarkID, dateInactive, dateInactive);
	}

	/** Whether another remark of the plant overlaps the period (an open end when dateInactive is null). */
	public boolean existsOverlappingDeliveryNoteRemark(long plantID, Date dateActive, Date dateInactive, long deliveryNoteRemarkID) throws ServerArchipelException {
		// Two periods overlap when each starts before the other ends. For a new period from day 10
		// to day 20, a remark from day 1 to day 15 matches, since 15 > 10 and 1 < 20. The cast
		// gives the dateInactive parameter a type so it can be tested for null, which drops the
		// start check.
		return DbUtils.queryLong(0, "select count(*) from DELIVERYNOTEREMARK where PLANT_ID = ? and DELIVERYNOTEREMARK_ID <> ?"
				+ " and (DATEINACTIVE is null or DATEINACTIVE > ?) and (cast(? as date) is null or DATEACTIVE < ?)", plantID, deliveryNoteRemarkID,
				dateActive, dateInactive, dateInactive) > 0;
	}
}
