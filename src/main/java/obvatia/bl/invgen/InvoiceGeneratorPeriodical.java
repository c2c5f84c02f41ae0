/*
 * Invoices a list of customers through the correction customer generator. initializeGeneralData
 * fills the customer list when the caller gave none and returns false when it is still empty. Each
 * doGenerate then builds one customer's parameters from the run's dates. endOperations reports the
 * inherited counters noOfInvoicesGenerated and noOfNotInvoicedCustomers.
 */
package obvatia.bl.invgen;

import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.invgen.cust.AbstractCustomerInvoiceGenerator;
import obvatia.bl.invgen.cust.CustomerInvoiceGeneratorForCorrections;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dto.invgen.InvoiceParametersForGlobalUseDTO;
import obvatia.dto.invgen.InvoiceParametersForPeriodicalInvoiceDTO;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Periodical invoices: every customer of the invoice business unit and frequency (within the
 * customer number range) gets the invoice of what was not yet invoiced up to the cut-off date,
 * or of the period between the run's two dates.
 */
@Service
@Scope(value = BeanDefinition.SCOPE_PROTOTYPE)
public class InvoiceGeneratorPeriodical extends AbstractInvoiceGenerator<Customer> {

	@Override
	public boolean initializeGeneralData(InvoiceParametersForGlobalUseDTO param) throws ServerArchipelException {
		// Customers given by the caller are kept. The lookup runs only for an empty list and needs
		// periodical invoice parameters, or the cast fails.
		if (inputPersistentObjects.isEmpty()) {
			inputPersistentObjects = getCustomersToInvoice((InvoiceParametersForPeriodicalInvoiceDTO) param);
		}
		if (inputPersistentObjects.isEmpty()) {
			writeErrorLOG(res.getString("tproxyPL_ErrorMessage"));
			return false;
		}
		writeMessage(inputPersistentObjects.size() + " " + res.getString("msgNoCust"));
		return true;
	}

	@Override
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public List doGenerate(Customer customer) throws ServerArchipelException {
		InvoiceParametersForPeriodicalInvoiceDTO globalParam = (InvoiceParametersForPeriodicalInvoiceDTO) invoiceParametersForGlobalUseDTO;
		InvoiceParametersForCustomerDTO custParams = new InvoiceParametersForCustomerDTO();
		pdCustomer.loadInfo(customer);
		custParams.setCustomer(customer);
		custParams.setInvoiceBU(globalParam.getInvoiceBU());
		// A cut-off date decides the mode: with one, type 1 and an end at the cut-off date;
		// without one, type 4 and an end at the to date. The start is the from date either way, so
		// a run from day 1 to day 30 spans that period, while a cut-off on day 15 ends it there.
		custParams.setInvoiceType(globalParam.getCutOffDate() != null ? 1 : 4);
		custParams.setStartDate(globalParam.getFromDate());
		custParams.setEndDate(globalParam.getCutOffDate() != null ? globalParam.getCutOffDate() : globalParam.getToDate());
		custParams.setCreateSpecialChargeLines(true);
		custParams.setCreateMinInvAmountLines(true);
		// The correction customer generator is used here too, held through its abstract base type.
		AbstractCustomerInvoiceGenerator<Customer> cig = Main.getBean(CustomerInvoiceGeneratorForCorrections.class);
		cig.setParentAbstractInvoiceGenerator(this);
		cig.setGlobalParam(invoiceParametersForGlobalUseDTO);
		List<InvoiceHeader> created = new ArrayList<>();
		InvoiceHeader ih = cig.doGenerate(customer, invoiceEntities, custParams);
		// A null header adds nothing, so the list stays empty.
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
		logSystemSettingsAndModules(true);
	}

	@Override
	protected void endOperations(List<Customer> inputParams) throws ServerArchipelException {
		// Summarises the run in one message built from both counters.
		writeMessage(res.getString("Number_of_invoices") + " " + noOfInvoicesGenerated + ", " + noOfNotInvoicedCustomers + " "
				+ res.getString("msgNotInvoicedCustomers"));
	}
}
