/*
 * Invoices work orders one at a time. Each doGenerate loads the order's customer, passes the
 * single order in a new list to the sales note customer generator with type 4, and then reads the
 * created invoice from that generator. getInvoices exposes every invoice gathered in the run's
 * invoiceEntities.
 */
package obvatia.bl.invgen;

import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.invgen.cust.CustomerInvoiceGeneratorSalesNoteEU;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dto.invgen.InvoiceParametersForGlobalUseDTO;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/** Invoices of sales and credit notes (work orders): one invoice per note, for the note's customer. */
@Service
@Scope(value = BeanDefinition.SCOPE_PROTOTYPE)
public class InvoiceGeneratorSalesNoteEU extends AbstractInvoiceGenerator<WorkOrder> {

	@Override
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public List doGenerate(WorkOrder workOrder) throws ServerArchipelException {
		List<InvoiceHeader> created = new ArrayList<>();
		InvoiceParametersForCustomerDTO custParams = new InvoiceParametersForCustomerDTO();
		pdCustomer.loadInfo(workOrder.getCustomer());
		custParams.setCustomer(workOrder.getCustomer());
		// The run's business unit wins, and without one the session's current business unit is
		// used.
		custParams.setInvoiceBU(invoiceParametersForGlobalUseDTO.getInvoiceBU() != null ? invoiceParametersForGlobalUseDTO.getInvoiceBU()
				: session.getCurrentBusinessUnit());
		custParams.setInvoiceType(4);
		List<WorkOrder> workOrders = new ArrayList<>();
		workOrders.add(workOrder);
		custParams.setWorkOrders(workOrders);
		CustomerInvoiceGeneratorSalesNoteEU cig = Main.getBean(CustomerInvoiceGeneratorSalesNoteEU.class);
		cig.setParentAbstractInvoiceGenerator(this);
		cig.setGlobalParam(invoiceParametersForGlobalUseDTO);
		// The return value is ignored and getCreatedInvoice is read instead. A null invoice leaves
		// the list empty.
		cig.doGenerate(workOrder.getCustomer(), invoiceEntities, custParams);
		if (cig.getCreatedInvoice() != null) {
			created.add(cig.getCreatedInvoice());
		}
		return created;
	}

	/** The invoices that the run created. */
	public List<InvoiceHeader> getInvoices() {
		// Reads invoiceEntities directly, so it shows the shared entities as they stand when
		// called.
		return invoiceEntities.getInvoiceCreated();
	}

	@Override
	protected List<?> collect(WorkOrder po, GlobalCollection name, InvoiceParametersForGlobalUseDTO param) throws ServerArchipelException {
		return null;
	}

	@Override
	public void doUpdateStatusOfPersistentObject(WorkOrder obj) throws ServerArchipelException {
	}

	@Override
	protected void initializeFixedDataPersistentObjectDependent(WorkOrder obj) throws ServerArchipelException {
	}

	@Override
	protected void initializeFixedData(List<WorkOrder> inputParams, InvoiceParametersForGlobalUseDTO param) throws ServerArchipelException {
	}

	@Override
	protected void endOperations(List<WorkOrder> inputParams) throws ServerArchipelException {
	}
}
