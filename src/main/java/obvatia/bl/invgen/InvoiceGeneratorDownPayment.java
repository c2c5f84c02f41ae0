/*
 * Makes one invoice per customer through the down payment customer generator. Each call loads the
 * customer and builds its parameters with invoice type 1 and the run's business unit. It returns a
 * list holding the created header, or an empty list when none was made. No state is kept between
 * calls, and the other hooks add no behaviour of their own.
 */
package obvatia.bl.invgen;

import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.invgen.cust.CustomerInvoiceGeneratorDownPayment;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dto.invgen.InvoiceParametersForGlobalUseDTO;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/** Down payment invoices: one for each given customer, dated on the run's down payment date. */
@Service
@Scope(value = BeanDefinition.SCOPE_PROTOTYPE)
public class InvoiceGeneratorDownPayment extends AbstractInvoiceGenerator<Customer> {

	@Override
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public List doGenerate(Customer customer) throws ServerArchipelException {
		InvoiceParametersForCustomerDTO custParams = new InvoiceParametersForCustomerDTO();
		pdCustomer.loadInfo(customer);
		custParams.setCustomer(customer);
		// Taken as it is, with no fallback to the session's business unit, so a run without one
		// passes null on.
		custParams.setInvoiceBU(invoiceParametersForGlobalUseDTO.getInvoiceBU());
		custParams.setInvoiceType(1);
		// Payment terms are copied only when the customer has a debtor with billing info, and
		// otherwise stay null.
		if (customer.getDebtor() != null && customer.getDebtor().getCustomerBillingInfo() != null) {
			custParams.setPaymentTerms(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms());
		}
		CustomerInvoiceGeneratorDownPayment cig = Main.getBean(CustomerInvoiceGeneratorDownPayment.class);
		cig.setParentAbstractInvoiceGenerator(this);
		cig.setGlobalParam(invoiceParametersForGlobalUseDTO);
		List<InvoiceHeader> created = new ArrayList<>();
		InvoiceHeader ih = cig.doGenerate(customer, invoiceEntities, custParams);
		// A null header from the customer generator leaves the returned list empty.
		if (ih != null) {
			created.add(ih);
		}
		return created;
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
