package obvatia.dal.scan;

import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/** Non-garment make-buy-outs (NONGARMENTMBYO): charges for non-garment items of a garment working order (RQA_ID). */
@Repository
public class PDNonGarmentMBYO implements IPersistenceDelegateBasic {

	/** Whether a make-buy-out of the garment working order was invoiced already. */
	public boolean existsInvoicedNonGarmentMBYO(long rqaID) throws ServerArchipelException {
		return DbUtils.queryLong(0L, "select count(*) from NONGARMENTMBYO where RQA_ID = ? and INVOICEHEADER_ID is not null", rqaID) > 0;
	}
}
