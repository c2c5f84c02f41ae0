/*
 * Ends one customer's part in a contract, either by deleting the customer contract or by setting
 * its end date and storing the lost competitor and reason. The same choice is then applied to the
 * customer's price-list rows and purchase-order customer rows for that contract. After that, the
 * product price-list links, standard inventory, emblem templates, wearer functions and special
 * charges for the contract and customer are removed. Progress goes through a proxy around the
 * caller's callback, and the bar advances after each stage.
 */
package obvatia.bl.customer;

import obvatia.bl.MethodObject;
import obvatia.bl.contract.Competitor;
import obvatia.bl.contract.ContractCustomer;
import obvatia.bl.contract.ContractCustomerGainLoss;
import obvatia.bl.contract.ContractPriceList;
import obvatia.bl.contract.ContractPurchaseOrder;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.callback.CallbackObject;
import obvatia.dal.contract.PDContractCustomer;
import obvatia.dal.contract.PDContractCustomerGainLoss;
import obvatia.dal.contract.PDContractEmbTemp;
import obvatia.dal.contract.PDContractPOCustomer;
import obvatia.dal.contract.PDContractPriceList;
import obvatia.dal.contract.PDContractProductPLPC;
import obvatia.dal.contract.PDContractPurchaseOrder;
import obvatia.dal.contract.PDContractSpecialCharge;
import obvatia.dal.contract.PDContractStdInventory;
import obvatia.dal.garment.PDWearerFunction;
import obvatia.dal.price.PDPriceListPerCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class ProcessEndCustomerContract implements MethodObject{
	
	/**
	 * Data-access objects, one for each kind of row this process removes or updates for the
	 * contract customer.
	 */
	private PDContractCustomer pdContractCustomer;
	private PDContractPriceList pdContractPriceList;
	private PDPriceListPerCustomer pdPriceListPerCustomer;
	private PDContractPurchaseOrder pdContractPurchaseOrder;
	private PDContractPOCustomer pdContractPOCustomer;
	private PDContractProductPLPC pdContractProductPLPC;
	private PDContractCustomerGainLoss pdContractCustomerGainLoss;
	private PDContractEmbTemp pdContractEmbTemp;
	private PDWearerFunction pdWearerFunction;
	private PDContractStdInventory pdContractStdInventory;
	private PDContractSpecialCharge pdContractSpecialCharge;

	/**
	 * endDateLong is converted with ABSDateUtils.fromLongToDate for the contract row, but it is
	 * passed unconverted to the price-list and purchase-order calls. lostCompetitor and lostReason
	 * are stored only when the contract is ended, not when it is deleted.
	 */
	public void doProcess(CallbackObject pl, ContractCustomer contractCustomer, long endDateLong, Competitor lostCompetitor, GainLostReason lostReason)throws ServerArchipelException{
		ProxyCallbackProgressListener proxyPL = null;
		ABSResourceBundle res = ABSResourceBundle.getBundle("ContractCustomerEnd_Res");
		boolean shouldDelete = false;
		if (pl != null){
			proxyPL = new ProxyCallbackProgressListener(pl);
		}
		try{
			if (proxyPL != null){
				proxyPL.startProcess();
			}
			proxyPL.setNoOfUnitsBar(5);
			
			//If the customer contract starts today or later and no install date is set: delete customer contract
			shouldDelete = (ABSDateUtils.compareSQLDates(Date.valueOf(LocalDate.now()), contractCustomer.getStartDateCustomerContract()) <= 0) && contractCustomer.getInstallDate() == null;
			// Every stage uses the one shouldDelete flag to pick its resource message, so the
			// progress text always matches the branch taken.
			proxyPL.setMessage(shouldDelete? res.getString("removeCC") : res.getString("updateCC"));
			if (shouldDelete){
				//Remove Customer Contract
				pdContractCustomer.remove(contractCustomer.getID());
				proxyPL.incrementBar();
			}
			else{
				//Update end date customer contract
				ContractCustomer cc = new ContractCustomer(contractCustomer.getID());
				cc.setEndDateCustomerContract(ABSDateUtils.fromLongToDate(endDateLong));
				pdContractCustomer.updateEndDateOnCustContract(cc);
				
				//Update gain/loss customer
				updateGainLossOnCustContract(cc, lostCompetitor, lostReason);
				proxyPL.incrementBar();
			}
			
			//Retrieve all Contract PriceLists
			proxyPL.setMessage(res.getString("retrieveCPL"));
			// Price lists are fetched for the whole contract; the PDPriceListPerCustomer calls
			// below narrow each one to this customer's ID.
			List<ContractPriceList> contractPriceLists = pdContractPriceList.getAllContractPriceListsForContractID(contractCustomer.getContract().getID());
			proxyPL.incrementBar();
			
			//If the customer contract is deleted: Remove Price List Per Customer / Else: Update end date
			proxyPL.setMessage(shouldDelete? res.getString("removeCPL") : res.getString("updateCPL"));
			for (ContractPriceList cpl : contractPriceLists){
				if (shouldDelete){
					//Remove Price List Per Customer
					pdPriceListPerCustomer.removePriceListPerCustomerForCPLAndCustomer(cpl, contractCustomer.getCustomer().getID(), endDateLong);
				}
				else{
					//Update Price List Per Customer
					pdPriceListPerCustomer.updatePriceListPerCustomerForCPLAndCustomer(cpl, contractCustomer.getCustomer().getID(), endDateLong);
				}
			}
			proxyPL.incrementBar();
			
			//Retrieve all Contract Purchase Orders 
			proxyPL.setMessage(res.getString("retrieveCPO"));
			// Purchase orders are selected by contract ID and end date. The purchase-order
			// customer rows are keyed by the contract-customer ID, while the price-list step uses
			// the customer ID.
			ArrayList<ContractPurchaseOrder> contractPurchaseOrders = pdContractPurchaseOrder.getAllCPOForContractIDAndEndDate(contractCustomer.getContract().getID(), endDateLong);
			proxyPL.incrementBar();
			
			//If the customer contract is deleted: Remove PO Customer (from Customer Contract) / Else: Update end date
			proxyPL.setMessage(shouldDelete? res.getString("removeCPO") : res.getString("updateCPO"));
			for (ContractPurchaseOrder cpo : contractPurchaseOrders){
				if (shouldDelete){
					//Remove Contract Purchase Order Customers
					pdContractPOCustomer.removeCPOCForContractPurchaseOrderIDAndContractCustIDAndEndDate(cpo.getID(), contractCustomer.getID(), endDateLong);
				}
				else{
					//Update Contract Purchase Order Customers
					pdContractPOCustomer.updateCPOCForContractPurchaseOrderIDAndContractCustIDAndEndDate(cpo.getID(), contractCustomer.getID(), endDateLong);
				}
			}
			proxyPL.incrementBar();
			
			//Remove PLPC for Contract and Customer unless the contract customer is already ended and the contract product deleted
			if (!pdContractProductPLPC.isContractCustomerEndedAndContractProductDeleted(contractCustomer.getContractID(), contractCustomer.getCustomer().getID()) ){
				proxyPL.setMessage(res.getString("removePLPC"));
				pdContractProductPLPC.remove(contractCustomer.getContractID(), contractCustomer.getCustomer().getID());
				proxyPL.incrementBar();
			}
			
			//Remove Standard Inventory for Contract and Customer
			proxyPL.setMessage(res.getString("removeStandardInventory"));
			// This removal and the three that follow run in both branches, keyed by contract ID
			// and customer ID.
			pdContractStdInventory.removeContractCustomerStandardInventory(contractCustomer.getContractID(), contractCustomer.getCustomer().getID());
			proxyPL.incrementBar();
			
			//Remove Emblem Templates for Contract and Customer
			proxyPL.setMessage(res.getString("removeEmblemTemplates"));
			pdContractEmbTemp.removeContractCustomerEmblemTemplates(contractCustomer.getContractID(), contractCustomer.getCustomer().getID());
			proxyPL.incrementBar();
			
			//Remove Wearer Functions for Contract and Customer
			proxyPL.setMessage(res.getString("removeWearerFunctions"));
			pdWearerFunction.removeContractCustomerWearerFunctions(contractCustomer.getContractID(), contractCustomer.getCustomer().getID());
			proxyPL.incrementBar();
			
			//Remove Special Charges for Contract and Customer
			proxyPL.setMessage(res.getString("removeSpecialCharges"));
			pdContractSpecialCharge.removeContractCustomerSpecialCharges(contractCustomer.getContractID(), contractCustomer.getCustomer().getID());
			proxyPL.incrementBar();
		}
		catch (ProcessCancelledException pce) {
			if (proxyPL != null) {
				proxyPL.setErrorMessage(pce.getMessage());
			}
			ExceptionHandlerServer.handle(pce);
		}
		finally {
			// The progress is closed against the current server session whether the stages
			// finished, were cancelled or threw.
			if (proxyPL != null) {
				proxyPL.endProcess(ServerSessionMgr.getCurrentSession());
			}
		}
	}

	/**
	 * Loads the existing gain/loss data into a new object, overwrites only the lost competitor and
	 * reason, then creates or stores it. Anything else that loadInfo filled in is written back
	 * with it.
	 */
	private void updateGainLossOnCustContract(ContractCustomer cc, Competitor lostCompetitor, GainLostReason lostReason)throws ServerArchipelException{
		ContractCustomerGainLoss ccGainLoss = new ContractCustomerGainLoss(cc.getID());
		pdContractCustomerGainLoss.loadInfo(ccGainLoss);
		ccGainLoss.setLostCompetitor(lostCompetitor);
		ccGainLoss.setLostReason(lostReason);
		pdContractCustomerGainLoss.createOrStoreContractCustomerGainLoss(ccGainLoss);
	}
}
