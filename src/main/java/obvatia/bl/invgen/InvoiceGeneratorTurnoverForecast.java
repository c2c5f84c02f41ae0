package obvatia.bl.invgen;

import obvatia.bl.customer.Customer;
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
public class InvoiceGeneratorTurnoverForecast extends AbstractInvoiceGenerator<Customer> {

	@Override
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public List doGenerate(Customer po) throws ServerArchipelException {
		return null;
	}

	@Override
	protected List<?> collect(Customer po, GlobalCollection name, InvoiceParametersForGlobalUseDTO param) throws ServerArchipelException {
		return null;
	}

	@Override
	public void doUpdateStatusOfPersistentObject(Customer obj) throws ServerArchipelException {
	}

	@Override
	protected void initializeFixedDataPersistentObjectDependent(Customer obj) throws ServerArchipelException {
	}

	@Override
	protected void initializeFixedData(List<Customer> inputParams, InvoiceParametersForGlobalUseDTO param) throws ServerArchipelException {
	}

	@Override
	protected void endOperations(List<Customer> inputParams) throws ServerArchipelException {
	}
}
