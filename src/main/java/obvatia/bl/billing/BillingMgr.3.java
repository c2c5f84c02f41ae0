package obvatia.bl.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericManager;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.price.PriceListPerCustomer;
import obvatia.bl.pwb.Client;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.PDCustomerSpecialCharge;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDInvoiceLine;
import obvatia.dal.billing.PDSoilTicket;
import obvatia.dal.customer.PDCurrency;
import obvatia.dal.price.PricesPDHelper;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class BillingMgr extends GenericManager implements IBillingMgr {
   
   private PDCustomerSpecialCharge pdCustomerSpecialCharge;
   private PDInvoiceHeader pdInvoiceHeader;
   private PDInvoiceLine pdInvoiceLine;
   private PDSoilTicket pdSoilTicket;
   private PDCurrency pdCurrency;
   private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

   @AbsTransactional(doCommit = true)
   public void changeVisitStatusForStop(Stop stop, boolean unableToDeliver, ReasonCode reasonCode, long routeControlID, boolean rejectRTWearerMaintenance) throws ServerArchipelException {
      billingService.changeVisitStatusForStop(stop, unableToDeliver, reasonCode, routeControlID, rejectRTWearerMaintenance);
   }

   /**
    * Stores the header, then applies line changes and recalculates the header amounts, all in one
    * committed transaction.
    */
   @AbsTransactional(doCommit = true)
   public void adjustInvoiceHeader(InvoiceHeader obj) throws ServerArchipelException {
      boolean wasRejected = false;
      // The adjustment reason ID is read from the database before the store, because after the
      // store the old value can no longer be seen.
      long previousAdjReasonID = 0;
      //checks if the ih was rejected before
      //previousAdjReasonID represents the value of ADJUSTMENTREASON_ID before the update from databse
      previousAdjReasonID = HelperService.getIDByCode("INVOICEHEADER", "INVOICEHEADER_ID", "ADJUSTMENTREASON_ID", obj.getID());
      pdInvoiceHeader.store(obj);
      InvoiceHeader invoiceHeader = (InvoiceHeader) obj;

      // The header counts as newly rejected only when it had no adjustment reason before and now
      // has one. A header that was already rejected does not reject its lines or reset route
      // control again.
      if (previousAdjReasonID == 0 && invoiceHeader.getAdjustmentReason() != null) {
         wasRejected = true;
      }

      if (wasRejected) {
         pdInvoiceLine.rejectAllInvoiceLineAdjustments(invoiceHeader.getID());
         pdSoilTicket.updateRouteControl(invoiceHeader.getInvoiceNumber(), null, null);
      }

      // Without lines there is nothing to insert or update, so the amount update at the end is
      // skipped too.
      if (invoiceHeader.getInvoiceLines() == null)
         return;

      //Need to initialize certain info from database for the manual invoice maintenance
      InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
      invoiceManualMaintenance.refreshDBInfoForManualIH();

      boolean autoRecalculate = systemSettingsAndModulesMgr.getBooleanSettingValue("SETTLEMENTAUTORECALC");
      Iterator itInvLines = invoiceHeader.getInvoiceLines().iterator();
      // Lines are only inserted or stored while the header has no adjustment reason. A rejected
      // header gets just the amount recalculation.
      if (invoiceHeader.getAdjustmentReason() == null) {
         while (itInvLines.hasNext()) {
            InvoiceLine invLine = (InvoiceLine) itInvLines.next();
            //if the line is to be inserted in the database => too:
            //- add the resource for it in the case when autorecalculate settlement is not active
            //- or add only the line if autorecalculate is active
            if (invLine.getDbFlag() == 'I' || (invLine.getDbFlag() == 'U' && invLine.getID() < 0)) {

               // With auto recalculation on, only the line is created, with the next line number
               // for its type. Otherwise the maintenance add methods are used, and they also add
               // the line's resource.
               if (autoRecalculate) {
                  int lineNumber = invoiceManualMaintenance.getNextLineNumber(invoiceHeader.getID(),
                        invLine.getInvoiceLineType().getType());

                  invLine.setLineNumber(lineNumber);
                  pdInvoiceLine.create(invLine);
               } else {
                  if (invLine instanceof InvoiceLineProduct)
                     invoiceManualMaintenance.addManualInvoiceLineProduct((InvoiceLineProduct) invLine, false, false);
                  if (invLine instanceof InvoiceLineVarious)
                     invoiceManualMaintenance.addManualInvoiceLineVarious((InvoiceLineVarious) invLine, false, false);
               }

            } else if (invLine.getDbFlag() == 'U') {
               pdInvoiceLine.store(invLine);
            }
         }
      }
      //update the InvoiceHeader TotalAmountinvoice
      boolean updateCreditSqueezeAmount = false;
      // Without a debtor the credit squeeze amount is not updated. With one, it is updated only
      // when the debtor is not on consolidated invoicing.
      if (invoiceHeader.getDebtor() != null)
         updateCreditSqueezeAmount = !invoiceHeader.getDebtor().getCustomerBillingInfo().isConsolidatedInvoice();

      pdInvoiceHeader.updateInvoiceHeaderAmounts(invoiceHeader, true, false, false, updateCreditSqueezeAmount);

   }

   /**
    * Refreshes the manual-invoice database info, and loads the customer's states tax group when
    * states are set, before the virtual header is built from the changed line.
    */
   public InvoiceHeader getVirtualInvoiceHeader(InvoiceLine changedInvoiceLine, boolean newLine, boolean specialChargesGenerated) throws ServerArchipelException {

      InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
      invoiceManualMaintenance.refreshDBInfoForManualIH();
      if (changedInvoiceLine.getInvoiceHeader().getCustomer().getStates() != null) {
         invoiceManualMaintenance.loadStatesTaxGroup(changedInvoiceLine.getInvoiceHeader().getCustomer().getStates());
      }
      return invoiceManualMaintenance.getVirtualInvoiceHeader(changedInvoiceLine, newLine, specialChargesGenerated);
   }

   /**
    * Builds the virtual header line by line: from the second line on, each line is attached to the
    * header returned for the previous one, so the changes add up on one header.
    */
   public InvoiceHeader getVirtualInvoiceHeaderAddedInvoiceLine(List<InvoiceLine> changedInvoiceLines, boolean newLine) throws ServerArchipelException {
      InvoiceHeader ih = null;

      InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
      invoiceManualMaintenance.refreshDBInfoForManualIH();
      boolean newObjAdded = false;
      for (InvoiceLine changedInvoiceLine : changedInvoiceLines) {
         if (ih != null)
            changedInvoiceLine.setInvoiceHeader(ih);
         if (changedInvoiceLine.getInvoiceHeader().getCustomer().getStates() != null) {
            invoiceManualMaintenance.loadStatesTaxGroup(changedInvoiceLine.getInvoiceHeader().getCustomer().getStates());
         }
         ih = invoiceManualMaintenance.getVirtualInvoiceHeader(changedInvoiceLine, newLine, false);
         // The first changed line is put at position 0 of the resulting header's lines only once.
         // It is removed again after the loop, so the returned header does not keep that extra
         // copy.
         if (!newObjAdded) {
            ih.getInvoiceLines().add(0, changedInvoiceLine);
            newObjAdded = true;
         }

      }
      // An empty list never enters the loop, so this is skipped and null is returned.
      if (newObjAdded) {
         ih.getInvoiceLines().remove(0);
      }
      return ih;
   }

   public PersistentObject getInvoiceLine(long id) throws ServerArchipelException {
      return billingService.getInvoiceLine(id);
   }

   /**
    * Maps the lookup result: a positive value loads that invoice line; -1 gives a placeholder
    * InvoiceLineProduct with ID -1; zero and any other negative value give null.
    */
   public PersistentObject getInvoiceLineForLossCharge(long wiID) throws ServerArchipelException {
      long invId = pdInvoiceLine.getInvoiceLineForLossCharge(wiID);
      if (invId > 0) {
         return billingService.getInvoiceLine(invId);
      } else if (invId == 0) {
         return null;
      } else if (invId == -1L) {
         return new InvoiceLineProduct(-1L);
      } else {
         return null;
      }
   }

   /**
    * Any failure while loading is only logged, and null is returned instead of throwing.
    */
   public PersistentObject getInvoiceLineExcessAmount(long id) throws ServerArchipelException {
      try {
         InvoiceLine obj = new InvoiceLineExcessAmount(id);
         pdInvoiceLine.load(obj);
         return obj;
      } catch (Exception ex) {
         ExceptionHandlerServer.handleWithLogOnly(ex, "");
      }
      return null;
   }

   /**
    * Runs as one committed transaction. A RecordChangedException is thrown again with the
    * invoice-changed message, so the caller learns that someone else changed the header.
    */
   @AbsTransactional(doCommit = true)
   public void deleteInvoiceLineWithUpdatingAmounts(InvoiceLine invoiceLine, boolean updateMinInvoiceAmount, boolean updateSpecialCharges) throws ServerArchipelException {
      try {
         InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
         InvoiceHeader invoiceHeader = invoiceLine.getInvoiceHeader();
         invoiceManualMaintenance.refreshDBInfoForManualIH(invoiceHeader.getCustomer().getID());
         //ERP tax are  untaxed, empty states and zero tax amount.
         boolean isERPInvoiceUntaxed = systemSettingsAndModulesMgr.hasModule(ABSModules.UNTAXEDINVOICEIMPORT) && invoiceHeader.getInvoiceType() == 10;

         /*If the customer has set in the Customer Maintenance, features/details, states, tax group
          * then the tax group is available on the customer. If not, the tax group is loaded  
          * when postal address changed in customer maintenance (i.e.: case prepared invoices: 
          * customer previously active, and then made inactive,
          * customer is reactivated and the posted address changed)*/
         if (invoiceHeader.getCustomer().getStates() != null) {
            invoiceManualMaintenance.loadStatesTaxGroup(invoiceHeader.getCustomer().getStates());
         }
         boolean isPWBClientInvoice = invoiceHeader.getInvoiceHeaderClient() != null;
         // When settlement is not active, the cost center is reloaded from the database before the
         // delete, because the tax-line update below needs the line's old cost center.
         if (!invoiceManualMaintenance.isSettlementActive()) {
            invoiceLine.setCostCenter(pdInvoiceLine.getCostCenter(invoiceLine.getID()));
         }

         // for invoices that have Vertex based taxes, we need to store the old version 
         actionsForVertexWhenChangingAnInvoice(invoiceLine);

         // delete the invoice line
         pdInvoiceLine.remove(invoiceLine.getID());

         Currency plantCountryCurrency = null;
         Currency customerInvoiceCurrency = null;
         ArrayList<Currency> currencies = null;
         // Currency data is loaded only with the invoice currency module. Otherwise currencies
         // stays null for the update calls below.
         if (systemSettingsAndModulesMgr.hasModule(ABSModules.INVOICECURRENCY)) {
            invoiceManualMaintenance.setRoundTotalAmntInvoice(invoiceHeader.getCustomer());
            customerInvoiceCurrency = invoiceHeader.getCustomer().getInvoiceCurrency();
            plantCountryCurrency = pdCurrency.getPlantCurrencyByBU(invoiceHeader.getInvoiceBusinessUnit().getID());
            invoiceManualMaintenance.setCustomerInvoiceCurrency(customerInvoiceCurrency);
            invoiceManualMaintenance.setPlantCountryCurrency(plantCountryCurrency);
            // The list is built in this order: header currency, customer invoice currency, plant
            // country currency.
            currencies = new ArrayList<Currency>();
            currencies.add(invoiceHeader.getCurrency());
            currencies.add(customerInvoiceCurrency);
            currencies.add(plantCountryCurrency);
         }
         // Client invoices always update the credit squeeze amount. For others it is skipped only
         // when the debtor invoices consolidated and the header is added to the consolidated
         // invoice.
         boolean updateCreditSqueezeAmount = true;
         //the consolidated invoice check applies only to non-client invoices
         if (!isPWBClientInvoice)
            updateCreditSqueezeAmount = updateCreditSqueezeAmount && (!invoiceHeader.getDebtor().getCustomerBillingInfo().isConsolidatedInvoice() || !invoiceHeader.isAddtoConsolidatedInv());

         // Tax lines are recalculated here only when none of these hold: Vertex tax, legacy
         // conversion, ERP untaxed import, or no tax line type for the plant.
         boolean updateTaxLines = updateCreditSqueezeAmount && !invoiceHeader.isConvertedFromLegacy() && invoiceManualMaintenance.isTaxInvoiceLineTypeDefinedForPlant() && !systemSettingsAndModulesMgr.hasModule(ABSModules.VERTEXTAX)
               && !isERPInvoiceUntaxed;
         //set the amount of the deleted line back to 0
         invoiceLine.setAmount(0);
         invoiceLine.setAdjustmentAmount(0);
         invoiceLine.setAdjustmentReason(null);

         // The timestamp check runs before any dependent line is touched, so a concurrently
         // changed header aborts the work before it starts.
         pdInvoiceHeader.checkTimestamp(invoiceHeader);

         if (!isPWBClientInvoice && updateSpecialCharges && invoiceManualMaintenance.isSpecialChargeInvoiceLineTypeDefinedForPlant()) {
            // Special charges are loaded from the database only when the customer has none in
            // memory, whether null or empty.
            if (invoiceHeader.getCustomer().getAllSpecialCharges() == null || invoiceHeader.getCustomer().getAllSpecialCharges().isEmpty())
               invoiceHeader.getCustomer().setAllSpecialCharges(pdCustomerSpecialCharge.loadAll(invoiceHeader.getCustomer().getID()));
            //assign the special charge calculated base and percentage to the sc line to be deleted
            invoiceLine.setAllSpecialCharges(invoiceManualMaintenance.getSpecialChargeCollection(invoiceLine));
            List<PriceListPerCustomer> specialChargePriceLists = Main.getBean(PricesPDHelper.class).getAllActivePriceLists(invoiceHeader.getCustomer(), 10, invoiceHeader.getEndDate(),
                  PriceListPerCustomer.class);
            invoiceManualMaintenance.updatePercentageSpecialChargeLines(invoiceLine, true, updateTaxLines, specialChargePriceLists, currencies, false);
            //use for plant in amounts the processing business unit of the invoice line
            long processBUid = invoiceLine.getProcessingBusinessUnit() == null ? invoiceLine.getInvoiceHeader().getInvoiceBusinessUnit().getID() : invoiceLine.getProcessingBusinessUnit().getID();
            invoiceManualMaintenance.updateSpChargeAppliedToSpecialChargeInvLine(invoiceLine.getInvoiceHeader(), true, updateTaxLines, specialChargePriceLists, processBUid, false);
            invoiceManualMaintenance.updateSpecialChargeInvoiceLineInvAmtDependent(invoiceHeader, true, updateTaxLines, specialChargePriceLists);
         }

         // Type 17 lines are excluded here, and type 18 lines are excluded from the tax update
         // below.
         if (updateMinInvoiceAmount && invoiceLine.getInvoiceLineType().getType() != 17 && invoiceManualMaintenance.isMinInvAmountInvoiceLineTypeDefinedForPlant()) {
            invoiceManualMaintenance.updateMinimumInvoiceAmountLines(invoiceHeader, true, updateTaxLines, false, false, currencies);
         }
         if (updateTaxLines && invoiceLine.getInvoiceLineType().getType() != 18 && invoiceLine.getTaxGroup() != null) {
            CostCenter oldCostCenter = null;
            //when an adjustment product is deleted, we need to remove  the old tax line
            if (invoiceLine.getInvoiceLineType().getType() == 15
                  && invoiceLine.getCostCenter() != null)
               oldCostCenter = invoiceLine.getCostCenter();
            invoiceManualMaintenance.createOrUpdateTaxGroupLines(invoiceLine, true, !invoiceHeader.isConvertedFromLegacy(), oldCostCenter, currencies);
         }

         //update the header total amount and the amount used for consolidated invoices
         pdInvoiceHeader.updateInvoiceHeaderAmounts(invoiceLine.getInvoiceHeader(), true, true, true, updateCreditSqueezeAmount);
         // The header is reloaded after the amount update, so the currency lines are built from
         // the stored totals.
         if (systemSettingsAndModulesMgr.hasModule(ABSModules.INVOICECURRENCY)) {
            pdInvoiceHeader.load(invoiceHeader);
            invoiceManualMaintenance.createOrUpdateInvoiceHeaderCurrencyWithLines(invoiceHeader, false);
         }
      } catch (RecordChangedException ex) {
         throw new RecordChangedException(ex.getPOUpdateInfo(), getResourceBundle().getString("msgInvoiceChanged"), ex);
      }

   }

   public boolean isInvoiceLineTypeDefinedForPlant(int type) throws ServerArchipelException {

      return isInvoiceLineTypeDefinedForPlant(type, true);
   }

   public boolean isInvoiceLineTypeDefinedForPlant(int type, boolean refresh) throws ServerArchipelException {

      return billingService.isInvoiceLineTypeDefinedForPlant(type, refresh);
   }

   public boolean shouldAddMinInvAmountLine(InvoiceLine invoiceLine, boolean isCalledForDelete) throws ServerArchipelException {
      Customer customer = invoiceLine.getInvoiceHeader().getCustomer();

      InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
      invoiceManualMaintenance.refreshDBInfoForManualIH(customer.getID());
      if (!invoiceManualMaintenance.isMinInvAmountInvoiceLineTypeDefinedForPlant()) {
         return false;
      }
      double minInvoiceAmountPerCustomer = 0;
      // check if it's not a client invoice
      if (invoiceLine.getInvoiceHeader().getInvoiceHeaderClient() == null) {
         minInvoiceAmountPerCustomer = customer.getMinimumInvoiceAmount(invoiceLine.getInvoiceHeader());
      } else {
         Client client = invoiceLine.getInvoiceHeader().getInvoiceHeaderClient().getClient();
         minInvoiceAmountPerCustomer = client.getBillingInfo().getInvoiceCategory().getMinInvoiceAmount();
      }
      //if minimum not defined or the amount of the new invoice line is not below the minimum amount
      if (minInvoiceAmountPerCustomer <= 0 || minInvoiceAmountPerCustomer <= invoiceLine.getAmount()) {
         return false;
      }
      return pdInvoiceLine.shouldAddMinInvAmountLine(minInvoiceAmountPerCustomer, invoiceLine, isCalledForDelete);
   }

   public double getSumOfInvoiceLineAmountsOrAdjustments(long invoiceHeaderID) throws ServerArchipelException {

      return pdInvoiceLine.getSumOfAmountsOrAdjustments(invoiceHeaderID);
   }

   /**
    * Runs in a new, separate transaction, so its commit does not depend on the caller's
    * transaction.
    */
   @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
   public List addManualInvoiceHeader(InvoiceHeader obj, boolean updateForMinimumInvoiceAmount, boolean updateSpecialCharges, BusinessUnit invoiceBU) throws ServerArchipelException {
      return Main.getBean(ManualInvoiceService.class).addManualInvoiceHeader(obj, updateForMinimumInvoiceAmount, updateSpecialCharges, invoiceBU);
   }

   @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
   public void callVertexCalculateTax(InvoiceHeader obj) throws ServerArchipelException {
      Main.getBean(VertexCalculateTaxService.class).processingForNewInvoice(obj);
   }

   @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
   public void updateTaxesWithVertex(InvoiceHeader obj) throws ServerArchipelException {
      Main.getBean(VertexCalculateTaxService.class).processingForExistingInvoice(obj);
   }

   /**
    * Fills newInvoiceLine in place and returns that same object.
    */
   public InvoiceLineProduct getInfoForInvoiceLineProduct(InvoiceLineProduct invLine, InvoiceLineProduct newInvoiceLine) throws ServerArchipelException {
      billingService.fillInfoForInvoiceLineProduct(invLine, newInvoiceLine);
      return newInvoiceLine;
   }
}
