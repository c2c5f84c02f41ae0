/*
 * Two invoice-job write operations, each handed to a data-access object inside its own committed
 * transaction. Any exception from that object is passed to ExceptionHandlerServer.handle instead
 * of reaching the caller unchanged.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.MethodObject;
import obvatia.bl.billing.InvoiceJobSchedule;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDInvoiceJobSchedule;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class ApplicationAccessServiceProcessor implements MethodObject {

	private PDInvoiceJobSchedule pdInvoiceJobSchedule;
	private PDInvoiceHeader pdInvoiceHeader;

	/**
	 * REQUIRES_NEW with doCommit asks for a separate transaction from any the caller holds, so
	 * this status write commits apart from the caller's own work.
	 */
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void updateStatusInvoiceJobSchedule(long status, InvoiceJobSchedule invoiceJobSchedule) throws ServerArchipelException {
		try {
			pdInvoiceJobSchedule.updateStatus(status, invoiceJobSchedule);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
	}

	/**
	 * Links every listed invoice header to one schedule ID in a single call and a single new
	 * committed transaction.
	 */
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void updateInvoiceJob(List<Long> invoiceHeadersID, long invoiceJobScheduleID) throws ServerArchipelException {
		try {
			pdInvoiceHeader.updateInvoiceJob(invoiceHeadersID, invoiceJobScheduleID);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
	}

}
