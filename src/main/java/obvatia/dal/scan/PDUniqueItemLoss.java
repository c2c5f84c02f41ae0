package obvatia.dal.scan;

import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;

import org.springframework.stereotype.Repository;

/** Losses of unique items (UNIQUEITEMLOSS) and their invoicing. */
@Repository
public class PDUniqueItemLoss implements IPersistenceDelegateBasic {

	/** Marks the item's open loss (one without a returned date) as returned on the date of its inscan. */
	public void updateReturnedDateForInscan(long uniqueItemID, Date returnedDate) throws ServerArchipelException {
		DbUtils.update("update UNIQUEITEMLOSS set RETURNEDDATE = ? where UNIQUEITEM_ID = ? and RETURNEDDATE is null", returnedDate, uniqueItemID);
	}
}
