/*
 * A prototype-scoped generator over plain persistent objects. Its own result is getInvoices, which
 * reads the invoices recorded in the run's shared invoiceEntities. Its doGenerate is annotated for
 * a new transaction with commit, and its collect, status, initialization and end hooks add no
 * behaviour of their own.
 */
package obvatia.bl.invgen;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dto.invgen.InvoiceParametersForGlobalUseDTO;
import obvatia.exceptions.ServerArchipelException;
import java.util.List;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(value = BeanDefinition.SCOPE_PROTOTYPE)
public class InvoiceGeneratorDirectClientInvoicesForBatches extends AbstractInvoiceGenerator<PersistentObject> {

	@Override
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public List doGenerate(PersistentObject po) throws ServerArchipelException {
		return null;
	}

	/** The invoices that the run created. */
	public List<InvoiceHeader> getInvoices() {
		// Reads invoiceEntities directly, so it shows the shared entities as they stand when
		// called, not a copy taken earlier.
		return invoiceEntities.getInvoiceCreated();
	}

	@Override
	protected List<?> collect(PersistentObject po, GlobalCollection name, InvoiceParametersForGlobalUseDTO param) throws ServerArchipelException {
		return null;
	}

	@Override
	public void doUpdateStatusOfPersistentObject(PersistentObject obj) throws ServerArchipelException {
	}

	@Override
	protected void initializeFixedDataPersistentObjectDependent(PersistentObject obj) throws ServerArchipelException {
	}

	@Override
	protected void initializeFixedData(List<PersistentObject> inputParams, InvoiceParametersForGlobalUseDTO param) throws ServerArchipelException {
	}

	@Override
	protected void endOperations(List<PersistentObject> inputParams) throws ServerArchipelException {
	}
}
