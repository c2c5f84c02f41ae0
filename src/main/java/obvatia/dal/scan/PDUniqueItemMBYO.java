package obvatia.dal.scan;

import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/** Make-buy-outs of unique items (UNIQUEITEMMBYO): the charge when a customer buys a ragged item. */
@Repository
public class PDUniqueItemMBYO implements IPersistenceDelegateBasic {

	/** Copies the reason code onto the item's make-buy-out. */
	public void updateReasonCode(long uniqueItemID, long reasonCodeID) throws ServerArchipelException {
		DbUtils.update("update UNIQUEITEMMBYO set REASONCODE_ID = ? where UNIQUEITEM_ID = ?", reasonCodeID, uniqueItemID);
	}
}
