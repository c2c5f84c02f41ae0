package obvatia.bl.invgen;

import obvatia.bl.delivery.PackingNote;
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
public class InvoiceGeneratorDeliveryNoteEU extends AbstractInvoiceGenerator<PackingNote> {

	@Override
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public List doGenerate(PackingNote po) throws ServerArchipelException {
		return null;
	}

	@Override
	protected List<?> collect(PackingNote po, GlobalCollection name, InvoiceParametersForGlobalUseDTO param) throws ServerArchipelException {
		return null;
	}

	@Override
	public void doUpdateStatusOfPersistentObject(PackingNote obj) throws ServerArchipelException {
	}

	@Override
	protected void initializeFixedDataPersistentObjectDependent(PackingNote obj) throws ServerArchipelException {
	}

	@Override
	protected void initializeFixedData(List<PackingNote> inputParams, InvoiceParametersForGlobalUseDTO param) throws ServerArchipelException {
	}

	@Override
	protected void endOperations(List<PackingNote> inputParams) throws ServerArchipelException {
	}
}
