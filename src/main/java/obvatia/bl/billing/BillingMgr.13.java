package obvatia.bl.billing;

import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ApplicationAccessMgr;
import obvatia.bl.applicationaccess.IApplicationAccessMgr;
import obvatia.bl.customer.Cluster;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.delivery.ExportRoutePlanningInfo;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.invgen.InvoiceGeneratorDeliveryNoteEU;
import obvatia.bl.invgen.InvoiceGeneratorSalesOrderFromDelNote;
import obvatia.bl.invgen.InvoiceParametersForDirectInvoiceEUDTO;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.PDARTransaction;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDLedgerAccountsPerProduct;
import obvatia.dal.billing.PDPlantInvoiceFrequency;
import obvatia.dal.billing.PDPlantTurnoverGroup;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDSpecialCharge;
import obvatia.dal.billing.PDStop;
import obvatia.dal.delivery.PDRouteStop;
import obvatia.dal.garment.PDReasonCode;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dto.customer.DTOCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.io.IOException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Spring service facade for billing, route-stop and export operations. Most methods delegate to a
 * persistence object or a generator bean; the ones marked doCommit commit their own transaction.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class BillingMgr extends GenericManager implements IBillingMgr {

	private PDSpecialCharge pdSpecialCharge;
	// Route Control
	private PDRouteControl pdRouteControl;
	// Route Stop
	private PDRouteStop pdRouteStop;
	private PDPlantTurnoverGroup pdPlantTurnoverGroup;
	private PDPlantInvoiceFrequency pdPlantInvoiceFrequency;
	// Invoice Header
	private PDInvoiceHeader pdInvoiceHeader;
	// AR Transaction
	private PDARTransaction pdARTransaction;
	// Stop
	private PDStop pdStop;
	private PDReasonCode pdReasonCode;
	private PDBusinessUnit pdBusinessUnit;
	// Ledger Accounts Per Product
	private PDLedgerAccountsPerProduct pdLedgerAccntsPerProduct;

    @Override
	public boolean generateDirectEUInvoicesForDeliveryNotesNew(CallbackObject pl, boolean oneInvoiceForAll, BusinessUnit invoiceBU, List deliveryNotes, long linvoiceDate, String calledFromDialog, int tabNr, long debtorID) throws ServerArchipelException {
        boolean answer;
        // Sales-order handling applies when the caller is the SalesOrder dialog, or tab 4 of
        // MaintainDeliveryNotes. Every other caller gets the delivery-note generator.
        if (calledFromDialog.equals("SalesOrder") || (calledFromDialog.equals("MaintainDeliveryNotes") && tabNr == 4)) {
            InvoiceGeneratorSalesOrderFromDelNote invGenSalesOrder = Main.getBean(InvoiceGeneratorSalesOrderFromDelNote.class);
            InvoiceParametersForDirectInvoiceEUDTO invParamForSalesOrderDTO = new InvoiceParametersForDirectInvoiceEUDTO();
            invParamForSalesOrderDTO.setCallbackobject(pl);
            invParamForSalesOrderDTO.setInvoiceDate(ABSDateUtils.fromLongToDate(linvoiceDate));
            invParamForSalesOrderDTO.setInvoiceBU(invoiceBU);
            // This flag separates a sales-order run from the delivery-note run below, which never
            // sets it. Here the notes go only as the doGenerate argument and are not stored on the
            // DTO.
            invParamForSalesOrderDTO.setForSalesOrder(true);
            invParamForSalesOrderDTO.setDebtorID(debtorID);
            invParamForSalesOrderDTO.setOneInvoiceForAll(oneInvoiceForAll);
            invParamForSalesOrderDTO.setProcessingFileName("GenerateDirectInvoices");
            invGenSalesOrder.doGenerate(deliveryNotes, invParamForSalesOrderDTO);

        } else {
            InvoiceGeneratorDeliveryNoteEU invoiceGeneratorDN = Main.getBean(InvoiceGeneratorDeliveryNoteEU.class);

            InvoiceParametersForDirectInvoiceEUDTO invParamForInvGenDelNoteDTO = new InvoiceParametersForDirectInvoiceEUDTO();
            // Unlike the sales-order branch, the notes are also stored on the DTO as well as
            // passed to doGenerate.
            invParamForInvGenDelNoteDTO.setDeliveryNotes(deliveryNotes);
            invParamForInvGenDelNoteDTO.setCallbackobject(pl);
            invParamForInvGenDelNoteDTO.setDebtorID(debtorID);
            invParamForInvGenDelNoteDTO.setOneInvoiceForAll(oneInvoiceForAll);
            invParamForInvGenDelNoteDTO.setInvoiceDate(ABSDateUtils.fromLongToDate(linvoiceDate));
            invParamForInvGenDelNoteDTO.setInvoiceBU(invoiceBU);
            invParamForInvGenDelNoteDTO.setProcessingFileName("GenerateDirectInvoices");
            invoiceGeneratorDN.doGenerate(deliveryNotes, invParamForInvGenDelNoteDTO);
        }
        // The result is false on every path, whatever the generators did.
        answer = false;

        return answer;
    }

    @Override
	public boolean generateDirectEUInvoicesForDeliveryNotes(CallbackObject pl, boolean oneInvoiceForAll, BusinessUnit invoiceBU, List deliveryNotes, long linvoiceDate, String calledFromDialog, int tabNr, long debtorID) throws ServerArchipelException {

        // Only the first delivery note is inspected. If its invoice business unit differs from the
        // one passed in, that note's unit replaces it for the whole list. Later notes are never
        // compared. An empty list goes straight through with the caller's unit.
        Iterator<PackingNote> it = deliveryNotes.iterator();
        if (it.hasNext()) {
            PackingNote deliveryNote = it.next();
            if (invoiceBU.getID() != deliveryNote.getInvoiceBU().getID()) {
                // Loads the note's business unit before a session is built for it, so the session
                // is made from the unit's stored data.
                pdBusinessUnit.load(deliveryNote.getInvoiceBU());
                Session ds = billingService.makeDummySession(deliveryNote.getInvoiceBU());
                // Copies the caller's user profile onto the session built for the other business
                // unit, so both run under the same profile.
                ds.setSysUserProfile(getSession().getSysUserProfile());
                invoiceBU = deliveryNote.getInvoiceBU();
                return generateDirectEUInvoicesForDeliveryNotesNew(pl, oneInvoiceForAll, invoiceBU, deliveryNotes, linvoiceDate, calledFromDialog, tabNr, debtorID);
            }
        }
        return generateDirectEUInvoicesForDeliveryNotesNew(pl, oneInvoiceForAll, invoiceBU, deliveryNotes, linvoiceDate, calledFromDialog, tabNr, debtorID);
    }

	@Override
	@AbsTransactional(doCommit = true)
	public void autoOrderRouteStops(long routeID) throws ServerArchipelException {
		List<RouteStop> routeStops = pdRouteStop.loadAll(routeID);
		// A null or empty route stores nothing and leaves the route untouched.
		if ((routeStops != null) && (!routeStops.isEmpty())) {
			Iterator<RouteStop> it = routeStops.iterator();
			List<RouteStop> renumberredRouteStops = new ArrayList<RouteStop>();

			// Renumbers stops in the order returned by loadAll as 1, 5, 10, 15, and so on. Four
			// stops become 1, 5, 10, 15. The gaps of five leave room to insert stops later without
			// renumbering the whole route.
			int crtStopNr = 1;
			while (it.hasNext()) {
				RouteStop routeStop = it.next();
				routeStop.setStopNumber(crtStopNr);
				// The 'U' flag marks each stop as an update, so storeAll rewrites the existing
				// rows instead of inserting new ones.
				routeStop.setDbFlag('U');

				renumberredRouteStops.add(routeStop);

				// The first stop stays at 1 and jumps to 5, not 6, so every later stop number is a
				// multiple of five.
				if (crtStopNr == 1)
					crtStopNr = 5;
				else
					crtStopNr += 5;
			}

			pdRouteStop.storeAll(routeID, renumberredRouteStops, true);
		}
	}

	@Override
	public String getConsolidatedInvoiceLayout(long invoiceID) throws ServerArchipelException {
		return pdInvoiceHeader.getConsolidatedInvoiceLayout(invoiceID);
	}

	@Override
	public String getInvoiceLayout(long invoiceID) throws ServerArchipelException {
		return pdInvoiceHeader.getInvoiceLayout(invoiceID);
	}

	@Override
	public boolean existsInvoice(SelectionCriteria sc) throws ServerArchipelException {
		return pdInvoiceHeader.existsInvoice(sc);
	}

	@Override
	public List<SpecialCharge> getAllSpecialChargesForClientInvoiceCategory(long customerID) throws ServerArchipelException {
		return pdSpecialCharge.getAllSpecialChargesForClientInvoiceCategory(customerID);
	}

	@Override
	public boolean hasEmployeeTurnOverGroup(long turnoverGroupID) throws ServerArchipelException {
		return pdPlantTurnoverGroup.hasEmployeeTurnOverGroup(turnoverGroupID);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void exportInvoicesToRotaform(CallbackObject pl, long minDateL, long maxDateL) throws ServerArchipelException {
		try {
            Main.getBean(ExportInvoicesToRotaform.class).exportInvoices(pl, ABSDateUtils.fromLongToDate(minDateL),
            ABSDateUtils.fromLongToDate(maxDateL));
        } catch (ProcessCancelledException pce) {
            ExceptionHandlerServer.addToLog("Process ExportInvoicesToRotaform cancelled by user!");
            throw pce;
        } catch (ServerArchipelException | IOException ex) {
            ExceptionHandlerServer.handle(ex);
        }
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void exportInvoicesToRotaform(List<Long> invoiceIDs, boolean createLog) throws ServerArchipelException {
		try {
            Main.getBean(ExportInvoicesToRotaform.class).exportInvoices(invoiceIDs,createLog);
        } catch (ProcessCancelledException pce) {
            ExceptionHandlerServer.addToLog("Process ExportInvoicesToRotaform cancelled by user!");
            throw pce;
        } catch (IOException | ServerArchipelException ex) {
            ExceptionHandlerServer.handle(ex);
        }
	}

	@Override
	public boolean isRouteControlNotImportedFromPocketPC(long routeControlID) throws ServerArchipelException {
		return pdRouteControl.isRouteControlNotImportedFromPocketPC(routeControlID);		
	}

	@Override
	public List getAdditionalPwbDataForInvoiceAppendix(long invoiceID) throws ServerArchipelException {
		return billingService.getAdditionalPwbDataForInvoiceAppendix(invoiceID);
	}

	@Override
	public int getPaymenttypeForPayByCustomer(long payByCustID) throws ServerArchipelException {
		return pdInvoiceHeader.getPaymenttypeForPayByCustomer(payByCustID);
	}

	@Override
	public List<InvoiceHeader> getInvoiceInfoFromPayByListForPrinting(long minCustomerNo, long maxCustomerNo, long minInvoiceDate, long maxInvoiceDate, String minBU, String maxBU) throws ServerArchipelException {
		return pdInvoiceHeader.getInvoiceInfoFromPayByListForPrinting(minCustomerNo, maxCustomerNo,
				ABSDateUtils.fromLongToDate(minInvoiceDate), ABSDateUtils.fromLongToDate(maxInvoiceDate), minBU, maxBU);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void updateInvoicesForPaidAmount(List<InvoiceHeader> invoices) throws ServerArchipelException {
		pdInvoiceHeader.updateInvoicesForPaidAmount(invoices);
	}

	@Override
	public void resendPostingsToAxapta(CallbackObject pl, long minInvoiceNr, long maxInvoiceNr, long lminDate, long lmaxDate, boolean ballInvoices) throws ServerArchipelException {
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		try {
			proxyPL.startProcess();
			// Exporting all invoices replaces both invoice number bounds with -1. The date bounds
			// still apply.
			if (ballInvoices) {
				minInvoiceNr = -1;
				maxInvoiceNr = -1;
			}
			List<InvoiceHeader> invoiceList = pdInvoiceHeader.getExportResendPostingToAxapta(minInvoiceNr, maxInvoiceNr, ABSDateUtils.fromLongToDate(lminDate), ABSDateUtils.fromLongToDate(lmaxDate));
			// With nothing to export, the bar is given one unit and filled, so the progress
			// display still reaches completion. The finally block still ends the process.
			if (invoiceList == null || invoiceList.isEmpty()) {
				proxyPL.setNoOfUnitsBar(1);
				proxyPL.incrementBar();
				return;
			}
			proxyPL.setMessage(getResourceBundle().getString("msgExportPostingsAxapta"));
			Iterator<InvoiceHeader> it = invoiceList.iterator();
			// The bar has one unit per invoice and advances only after that invoice is exported.
			proxyPL.setNoOfUnitsBar(invoiceList.size());
			while (it.hasNext()) {
				InvoiceHeader ih = it.next();
				proxyPL.setMessage(getResourceBundle().getString("msgExportInvNumber") + " : " + ih.getInvoiceNumber());
				pdInvoiceHeader.export_AxaptaDK(ih);
				proxyPL.incrementBar();
			}
		} catch (ProcessCancelledException pce) {
			return;
		} catch (Exception ex) {
			proxyPL.setErrorMessage(ex.getMessage());
		} finally {
			proxyPL.endProcess(getSession());
		}
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void transferTransactionToBillTo(List<Long> arTransactionIDs, long newDebtorID, List<Long> invoiceheaderIDs, List<ARTransaction> previousARBillTo, long parentCustomerNumber) throws ServerArchipelException {
		Customer c = pdARTransaction.updateForTransferBillTo(arTransactionIDs, newDebtorID, invoiceheaderIDs);

		IApplicationAccessMgr applicationAccessMgr = getBean(ApplicationAccessMgr.class);
		// Writes one priority log line per previous transaction. The "from" number is each
		// transaction's current bill-to link, and the "to" number is the customer returned by the
		// update.
		previousARBillTo.stream().forEach(arInv -> {
			try {
				applicationAccessMgr.createClientLogPriorityMessage("Customer "+parentCustomerNumber+" invoice "+arInv.getInvoiceNumber()+
						" Transferred from Bill To "+arInv.getDTOBillToCustomerLinK().getNumber()+" to "+c.getNumber()+
						" amount "+arInv.getAmountOpen(),
						"Transfer Bill To in Customer Financials");
			} catch (ServerArchipelException e) {
				e.printStackTrace();
			}

		});

	}

	@Override
	@AbsTransactional(doCommit = true)
	public void automaticTransferTransactionToBillTo(DTOCustomer dtoDelToCustomer, DTOCustomer dtoBillToCustomer) throws ServerArchipelException {
		List<ARTransaction> openARTransactionList = pdARTransaction.getOpenARTransactionsIdList(dtoDelToCustomer.getID());
		// update customer on open ARTransactions
		openARTransactionList.stream().forEach(arTransaction -> arTransaction.setBillToCustomerLinK(dtoDelToCustomer));
		
		// collect the AR transaction ids and the ids of their invoice headers
		List<Long> openARTransactionIDList = openARTransactionList.stream().mapToLong(PersistentObject::getID).boxed().collect(Collectors.toList());
		// Transactions without an invoice header are left out, so this list can be shorter than
		// the transaction ID list.
		List<Long> invoiceHeaderIDList = openARTransactionList.stream()
				.filter(ar -> ar.getInvoiceHeader()!=null)
				.mapToLong(ar -> ar.getInvoiceHeader().getID()).boxed().collect(Collectors.toList());
		// Calls the method on this instance directly, so the transfer runs inside this method's
		// transaction.
		transferTransactionToBillTo(openARTransactionIDList,
				dtoBillToCustomer.getID(),
				invoiceHeaderIDList,
				openARTransactionList,
				dtoDelToCustomer.getNumber());
	}
    
    @Override
    @AbsTransactional(doCommit = true)
    public void exportRoutePlanningInfo(CallbackObject pl, int year, int minWeek, int maxWeek) throws ServerArchipelException {
    	Main.getBean(ExportRoutePlanningInfo.class).doExport(pl, year, minWeek, maxWeek);
    }

	@Override
	@AbsTransactional(doCommit = true)
	public void exportProducts(CallbackObject pl, boolean expProducts, boolean expWeighingCat, String minProduct,
							   String maxProduct, String minWeighingCat, String maxWeighingCat, int select,
							   boolean activeOnly) throws ServerArchipelException {
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		// Cancellation is logged and rethrown. The finally block still ends the progress process
		// first.
		try {
			proxyPL.startProcess();
			ExportToProteus exportToProteus = Main.getBean(ExportToProteus.class);
			exportToProteus.exportProductsAndWeighingCat(proxyPL, expProducts, expWeighingCat, minProduct, maxProduct,
					minWeighingCat, maxWeighingCat, select, activeOnly);
		} catch (ProcessCancelledException pce) {
			ExceptionHandlerServer.addToLog("Process ExportProducts cancelled by user!");
			throw pce;
		} finally {
			proxyPL.endProcess(getSession());
		}
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void exportInvoicesToProteus(CallbackObject pl, Cluster cluster, long minCustomerNr, long maxCustomerNr,
									   int year, int period, long invDate, boolean onlyNotExported) throws ServerArchipelException {
		// The long invoice date is converted here, and the cluster and ranges are passed to the
		// exporter unchanged.
		Date invoiceDate = ABSDateUtils.fromLongToDate(invDate);
		ExportToProteus exportToProteus = Main.getBean(ExportToProteus.class);
		exportToProteus.exportInvoices(pl, cluster, minCustomerNr, maxCustomerNr, year, period, invoiceDate,
				onlyNotExported);
	}

	@Override
	public void exportMatSortInfo(CallbackObject pl, List<RouteControl> routes) throws ServerArchipelException {
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		try {
			proxyPL.startProcess();
			ExportMatSortInfo exportMatSortInfo =  Main.getBean(ExportMatSortInfo.class);
			exportMatSortInfo.exportMatSortInfo(proxyPL, routes);
		} catch (ProcessCancelledException e) {
		} finally {
			proxyPL.endProcess(getSession());
		}
	}
	
	@Override
	public void exportMatSortInfoPositek(CallbackObject pl, List<RouteControl> routes) throws ServerArchipelException {
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		try {
			proxyPL.startProcess();
			ExportMatSortInfoPositek exportMatSortInfoPositek =  Main.getBean(ExportMatSortInfoPositek.class);
			exportMatSortInfoPositek.exportMatSortInfoPositek(proxyPL, routes);
		} catch (ProcessCancelledException e) {
		} finally {
			proxyPL.endProcess(getSession());
		}
	}

    @Override
    public InvoiceHeader getPreviousGeneratedInvoice(long customerID) throws ServerArchipelException {
        // Looks up by customer alone, with every other filter passed as -1, null or false.
        return pdInvoiceHeader.getPreviousGeneratedInvoice(customerID, -1, null, false, -1);
    }

    @Override
    public List<PlantInvoiceFrequency> getInvoiceFrequenciesForBDE(long plantID) throws ServerArchipelException {
        return pdPlantInvoiceFrequency.getInvoiceFrequenciesForBDE(plantID);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void removeLedgerAccProduct(long prodID, long stockID, long accTypeID) throws ServerArchipelException {
    	pdLedgerAccntsPerProduct.removeLedgerAccProduct(prodID, stockID, accTypeID);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void deleteLedgerAccntsPerProductStock(long prodID, long stockID) throws ServerArchipelException {
    	pdLedgerAccntsPerProduct.deleteLedgerAccntsPerProductStock(prodID, stockID);
    }

    @Override
    public List<LedgerAccountsPerProduct> getAllLedgerAccPerProd(long prodID) throws ServerArchipelException {
    	return pdLedgerAccntsPerProduct.getAllLedgerAccPerProd(prodID);
    }

    @Override
    public List<LedgerAccountsPerProduct> getAllLedgerAccPerProdStock(long prodID, long stockID, long ledgerAccTypeID) throws ServerArchipelException {
    	return pdLedgerAccntsPerProduct.getAllLedgerAccPerProdStock(prodID, stockID, ledgerAccTypeID);
    }

    @Override
    public boolean existLedgerAccPerProdStock(long prodID, long stockID) throws ServerArchipelException {
    	return pdLedgerAccntsPerProduct.existLedgerAccPerProdStock(prodID, stockID);
    }
    @Override
	public List<String> getReasonGroupsForCombo() throws ServerArchipelException {
		return pdReasonCode.getReasonGroupsForCombo();
	}
        @Override
	public List<Stop> getStopsForVisits(SelectionCriteria sc, StandardDelivery sd, Customer cust, long stopID) throws ServerArchipelException {
		return pdStop.getStopsForVisits(sc, sd, cust, stopID);
	}
        @Override
	public Stop getStopAndInfo(long stopID) throws ServerArchipelException{
		// If the lookup returns null, the caller gets a bare Stop that carries only the ID.
		Stop stop = new Stop(stopID);
		// With no criteria, delivery or customer, the lookup is narrowed by stop ID alone. Only
		// the first row returned is used.
		List data = pdStop.getStopsForVisits(null, null, null, stopID);
		if(data != null){
			stop = (Stop)data.get(0);
		}
		return stop;
	}
     @Override
    public boolean existLedgerAccPerProd(long ledAccTypeID, long stockID) throws ServerArchipelException{
            return pdLedgerAccntsPerProduct.existLedgerAccPerProd(ledAccTypeID, stockID);
    }

}
