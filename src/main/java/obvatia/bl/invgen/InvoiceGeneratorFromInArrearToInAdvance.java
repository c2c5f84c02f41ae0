/*
 * Credits invoice headers by regenerating them through a customer-level generator. For each
 * header, doGenerate gathers the header together with any invoices split off from it. It runs a
 * new CustomerInvoiceGeneratorFromAdvanceInArrear on each of these inside one committed
 * transaction per header. endOperations then marks every input header as credited and stores it,
 * while the other base-class hooks do nothing.
 */
package obvatia.bl.invgen;

import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.invgen.cust.CustomerInvoiceGeneratorFromAdvanceInArrear;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dto.invgen.InvoiceParametersForGlobalUseDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.SeqNextValFailure;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSNumberUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * InvoiceGenerator to credit invoices
 *  
 */
@Service
@Scope(value = BeanDefinition.SCOPE_PROTOTYPE)
public class InvoiceGeneratorFromInArrearToInAdvance extends AbstractInvoiceGenerator<InvoiceHeader> {

	/**
	 * Exceptions are written to the error log and passed to the server exception handler. The
	 * finally block then logs the invoice count and the total and last amounts, rounded to 7
	 * decimals, whether generation succeeded or not.
	 */
	@Override
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public List doGenerate(InvoiceHeader ih) throws ServerArchipelException {
		try {
			 List<InvoiceHeader> addInvoices = getSplitUpInvoices(ih);
			 
			 for (Iterator it = addInvoices.iterator(); it.hasNext();) {
								
				InvoiceHeader iheader = (InvoiceHeader) it.next();
				
				// A new prototype bean is created for each invoice. Every split-up invoice is
				// generated with the customer of the header passed in.
				CustomerInvoiceGeneratorFromAdvanceInArrear cig = Main.getBean(CustomerInvoiceGeneratorFromAdvanceInArrear.class);
				InvoiceParametersForCustomerDTO custParams = new InvoiceParametersForCustomerDTO();
				custParams.setCustomer(ih.getCustomer());
				cig.setGlobalParam(invoiceParametersForGlobalUseDTO);
				cig.setParentAbstractInvoiceGenerator(this);
				cig.doGenerate(iheader, invoiceEntities, custParams);
				
			 }
			return null;
		} catch (SeqNextValFailure snvfe) {
			writeErrorLOG(snvfe.getMessage());
			ExceptionHandlerServer.handle(snvfe);
		} catch (Exception ex) {
			writeErrorLOG("tproxyPL_ErrorMessage1" + ex.getMessage());
			ExceptionHandlerServer.handle(ex, res.getString("Generate_Invoices"));
		} finally {
			// Errors while writing the summary go to handleWithLogOnly, so they are not thrown out
			// of the finally block.
			try {
					writeMessage(res.getString("Number_of_invoices") + " " + noOfInvoicesGenerated);
					writeMessage(res.getString("Total_invoice_amount") + " " +  
							ABSNumberUtils.round(generatedAmount, 7) + ", " + res.getString("last_gen_invoice")+
							" "+ ABSNumberUtils.round(lastGeneratedAmount, 7));
				
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Error_closing_log"));
			}
		}
		return null;
	}
	/**
	 * Get all invoices which are part of a split up
	 * of the original invoice, including the original invoice itself.
	 */
	private List<InvoiceHeader> getSplitUpInvoices(InvoiceHeader ih)throws ServerArchipelException{
		InvoiceHeader originalInvoiceHeader = ih;
		pdInvoiceHeader.load(originalInvoiceHeader);
		
		List<InvoiceHeader> addInvoices = new ArrayList<InvoiceHeader>();
		
		// Split-up invoices are looked up only for headers that have both a split-up code and a
		// customer. The lookup matches on customer, invoice date, frequency and business unit.
		if(originalInvoiceHeader.getSplitUpCode() != null  && originalInvoiceHeader.getCustomer() != null){
			addInvoices = 
				pdInvoiceHeader.getAddSplitUpInvoices(originalInvoiceHeader.getID(), 
						originalInvoiceHeader.getCustomer().getID(), 
						originalInvoiceHeader.getInvoiceDate(),  
						originalInvoiceHeader.getInvoiceFrequency().getID(), 
						originalInvoiceHeader.getInvoiceBusinessUnit().getID(), 
						0, "2");
		}
		
		// A null lookup result is replaced by an empty list, so the original header is always
		// added, and it comes last.
		if(addInvoices == null)
			addInvoices = new ArrayList<InvoiceHeader>();
		addInvoices.add(originalInvoiceHeader);
		
		return addInvoices;
	}
	
	@Override
	protected void endOperations(List<InvoiceHeader> inputParams)
			throws ServerArchipelException {
		//set the status of the invoice header to credited
		List<InvoiceHeader> invoiceHeaders = inputParams;
		// Every header in the input list gets credited set to 1 and is stored.
		for (Iterator<InvoiceHeader> iterator = invoiceHeaders.iterator(); iterator
				.hasNext();) {
			InvoiceHeader ih = iterator.next();
			ih.setCredited(1);
			pdInvoiceHeader.store(ih);
		}
	}

	@Override
	protected List<?> collect(InvoiceHeader po, GlobalCollection name,
			InvoiceParametersForGlobalUseDTO invoiceParametersForGlobalUseDTO)
			throws ServerArchipelException {
		return null;
	}

	@Override
	public void doUpdateStatusOfPersistentObject(InvoiceHeader obj)
			throws ServerArchipelException {
	}

	@Override
	protected void initializeFixedDataPersistentObjectDependent(InvoiceHeader obj)
			throws ServerArchipelException {
	}

	@Override
	protected void initializeFixedData(List<InvoiceHeader> inputParams,
			InvoiceParametersForGlobalUseDTO param)
			throws ServerArchipelException {
	}

}
