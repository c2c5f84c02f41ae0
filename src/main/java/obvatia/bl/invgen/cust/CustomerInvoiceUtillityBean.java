/*
 * Supports customer invoice generation. It loads the delivery notes and weighing tickets that are
 * still to be invoiced for a period. It reshapes delivery-note lines before pricing and lists the
 * dates a customer's delivery scheme covers. It decides whether a date is the first billed or
 * active delivery day of its week and stores skip flags and a rent-stop flag on the shared
 * InvoiceEntities. The only state it holds is the set of data-access fields; settings, entities
 * and debug logging come from the generator object each caller passes in. Several methods change
 * the note lists and line lists they are given in place.
 */
package obvatia.bl.invgen.cust;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.CustomerDeliverySchemePerWeek;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryDay;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Status;
import obvatia.bl.invgen.AbstractInvoiceGenerator;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.InvoiceParametersForCustomerDTO;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.PackContents;
import obvatia.dal.customer.PDCustomerDeliveryScheme;
import obvatia.dal.customer.PDNonBusinessDay;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDRouteStop;
import obvatia.dal.delivery.PDWeighingTicket;
import obvatia.dal.delivery.PDWeighingTicketLine;
import obvatia.dal.garment.PDTemporaryGarmentRentStop;
import obvatia.dto.delivery.DTOPackingNote;
import obvatia.dto.invgen.InvoiceParametersForPeriodicalInvoiceDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each lookup of this bean its own instance, so its data-access fields are
 * not shared between lookups.
 */
@Service
@Scope("prototype")
public class CustomerInvoiceUtillityBean {

/**
 * Route-stop access, used to check whether earlier delivery days of the same week already had a
 * stop.
 */
private PDRouteStop  pdRouteStop;
private PDTemporaryGarmentRentStop pdTemporaryGarmentRentStop;
private PDCustomerDeliveryScheme pdCustomerDeliveryScheme;
private PDNonBusinessDay pdNonBusinessDay;
private PDPackingNote pdPackingNote;
private PDWeighingTicketLine pdWeighingTicketLine;
private PDWeighingTicket pdWeighingTicket;

/**
 * Linen variant of the first-of-week test: it uses the customer's linen delivery days with type
 * 'B'.
 */
public boolean isFirstOfWeekBilledLinenOnDate(Date date, Customer cu) throws ServerArchipelException{
     return isFirstOfWeekTypeOnDate(date, cu.getLinenDeliveryDays(), 'B', cu.getID());
 }
 
/**
 * Garment variant: the same test on the customer's garment delivery days with type 'B'.
 */
protected boolean isFirstOfWeekBilledGarmentOnDate(Date date, Customer cu) throws ServerArchipelException{
     return isFirstOfWeekTypeOnDate(date, cu.getGarmentDeliveryDays(), 'B', cu.getID());
 }
 
/**
 * True if the date is a delivery day of the given type and no earlier delivery day
 * of that type in the same week already had a route stop.
 */
protected boolean isFirstOfWeekTypeOnDate(Date date, List<DeliveryDay> deliveryDays, char type, long custID) throws ServerArchipelException{
    // A customer with no delivery days of this kind is never treated as having a first day.
    if ((deliveryDays == null) || deliveryDays.isEmpty())
        return false;

    int dayNo = ABSDateUtils.getABSDayOfWeek(date);
    Iterator it = deliveryDays.iterator();
    boolean isType = false;
    boolean isFirst = true;

    // The loop does not stop early: it has to see the entry for today to set isType and every
    // earlier entry of the type to settle isFirst. If several entries share today's number, the
    // last one decides isType.
    while (it.hasNext()) {
        DeliveryDay dd = (DeliveryDay) it.next();
        if (dd.getDayNumber() == dayNo) {
            isType = dd.getDeliveryType() == type;
        }
        // Only entries earlier in the week count, so later days never clear isFirst. Example:
        // today is day 4 and a type-'B' entry for day 2 exists; the lookup date is today minus 2
        // days.
        if ((dd.getDayNumber() < dayNo) && (dd.getDeliveryType() == type)) {
            Date date1 = ABSDateUtils.getDatePlusDays(date, -(dayNo - dd.getDayNumber()));
            if (pdRouteStop.checkIfExistsRouteStop(-1, date1, -1L, custID, dd.getDayNumber()))
                isFirst = false;
        }
    }

    // Both conditions must hold. Today must itself be of the type, and no earlier day of that type
    // may have a recorded route stop.
    return isType && isFirst;
}

/**
 * With route obligation, the day is first unless an earlier linen delivery day this week has an
 * active route stop. Without it, the answer is whether today is the first entry in the customer's
 * linen delivery-day list.
 */
public boolean isFirstActiveDeliveryDayOfWeek(boolean isRouteObligated, Customer customer, Date date) throws ServerArchipelException {
    if ((customer.getLinenDeliveryDays() == null) || customer.getLinenDeliveryDays().isEmpty())
        return false;

    int dayNo = ABSDateUtils.getABSDayOfWeek(date);

    if (isRouteObligated) {
        for (DeliveryDay deliveryDay : customer.getLinenDeliveryDays()) {
            if (deliveryDay.getDayNumber() < dayNo) {
                // The offset is negative here. Example: today is day 5 and the entry is day 2; 2 -
                // 5 = -3 gives the date three days back.
                Date dateForDeliveryDay = ABSDateUtils.getDatePlusDays(date, deliveryDay.getDayNumber() - dayNo);
                if (pdRouteStop.checkIfExistsActiveRouteStop(-1, dateForDeliveryDay, -1L, customer.getID(), deliveryDay.getDayNumber()))
                    return false;
            }
        }

        return true;
    } else {
        // This assumes the first list entry is the earliest day; the list's order is taken as it
        // comes from the customer.
        return customer.getLinenDeliveryDays().get(0).getDayNumber() == dayNo;
    }
}

/**
 * Computes six skip flags and writes all of them to invoiceEntities, including those that stay
 * false, so any earlier values are overwritten. Every flag stays false unless isDeliveryDaysUS is
 * on.
 */
void defineSkipVariables(InvoiceParametersForCustomerDTO param, InvoiceEntities invoiceEntities, InvoiceSettingAndModulesReader invSettingsAndModules, Date invoiceDate){
   
    
    Customer customer = param.getCustomer();
    boolean skipRepairLinesAccordingTo_DIRECTINVHANDLINGCHARGES = false;
    // Setting value 1 on a day that is not a billed linen day skips repair lines. Value 2 does
    // not.
    if (invSettingsAndModules.isDeliveryDaysUS()) {
        if ((invSettingsAndModules.getDirectInvoiceHandlingCharges() == 1) && !customer.isBilledLinenOnDate(invoiceDate)) {
            skipRepairLinesAccordingTo_DIRECTINVHANDLINGCHARGES = true;
        }
    }
    invoiceEntities.setSkipRepairLinesAccordingTo_DIRECTINVHANDLINGCHARGES(skipRepairLinesAccordingTo_DIRECTINVHANDLINGCHARGES);
    
    boolean skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES = false;
    if (invSettingsAndModules.isDeliveryDaysUS()) {
        // Residual-value lines follow the same rule as repair lines: only value 1 together with a
        // non-billed linen day.
        if ((invSettingsAndModules.getDirectInvoiceHandlingCharges() == 1) && !customer.isBilledLinenOnDate(invoiceDate)) {
            skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES = true;
        }
    }
    invoiceEntities.setSkipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES(skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES);
      
    boolean skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES = false;
    if (invSettingsAndModules.isDeliveryDaysUS()) {
        // The general flag reacts to value 1 or 2, so it is wider than the repair and
        // residual-value flags.
        if (((invSettingsAndModules.getDirectInvoiceHandlingCharges() == 1) || (invSettingsAndModules.getDirectInvoiceHandlingCharges() == 2))
                && !customer.isBilledLinenOnDate(invoiceDate)) {
            skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES = true;
        }
    }
    invoiceEntities.setSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES(skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES);
        
    boolean skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm = false;
    if (invSettingsAndModules.isDeliveryDaysUS()) {
        // The garment flag uses the garment billing day instead of the linen one, with the same
        // 1-or-2 rule.
        if (((invSettingsAndModules.getDirectInvoiceHandlingCharges() == 1) || (invSettingsAndModules.getDirectInvoiceHandlingCharges() == 2))
                && !customer.isBilledGarmOnDate(invoiceDate)) {
            skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm = true;
        }
    }
    invoiceEntities.setSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm(skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm);
        
    boolean skipLossCreditLinesAccordingTo_DIRECTINVHANDLINGCHARGES = false;
    if (invSettingsAndModules.isDeliveryDaysUS()) {
        // Loss-credit lines depend on the garment billing day but only on value 1.
        if ((invSettingsAndModules.getDirectInvoiceHandlingCharges() == 1) && !customer.isBilledGarmOnDate(invoiceDate)) {
            skipLossCreditLinesAccordingTo_DIRECTINVHANDLINGCHARGES = true;
        }
    }
    invoiceEntities.setSkipLossCreditLinesAccordingTo_DIRECTINVHANDLINGCHARGES(skipLossCreditLinesAccordingTo_DIRECTINVHANDLINGCHARGES);
    
    boolean skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Linen = false;
    if (invSettingsAndModules.isDeliveryDaysUS()) {
        // The linen flag uses the same condition as the general flag, so the two always end up
        // equal.
        if (((invSettingsAndModules.getDirectInvoiceHandlingCharges() == 1) || (invSettingsAndModules.getDirectInvoiceHandlingCharges() == 2))
                && !customer.isBilledLinenOnDate(invoiceDate)) {
            skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Linen = true;
        }
    }
    invoiceEntities.setSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Linen(skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Linen);
}

/**
 * Removes from the delivery notes all lines matching product, size and finishing method of the given line.
 */
public void removeMatchingLines(ProductListPerCustomer plpc, List<PackingNote> deliveryNotes, boolean exactMatch) {
    PackingNoteLine pnLine;
    PackingNote packingNote;
    Iterator itLines;
    Iterator<PackingNote> it = deliveryNotes.iterator();
    while (it.hasNext()) {
        packingNote = it.next();
        // Notes without a line list are passed over rather than treated as empty.
        if (packingNote.getAllPackingNoteLines() == null)
            continue;

        itLines = packingNote.getAllPackingNoteLines().iterator();
        while (itLines.hasNext()) {
            pnLine = (PackingNoteLine) itLines.next();
            // A size matches when it equals the line's own size or its substitute size.
            boolean sizeMatch = ((plpc.getSizeDefinition().getID() == pnLine.getSizeDefinition().getID())
                                 || (plpc.getSizeDefinition().getID() == pnLine.getSubstituteSizeID()));
            if (!exactMatch) {
                // When the match is not exact, a customer line with size code "*" matches every
                // size.
                sizeMatch = sizeMatch || "*".equals(plpc.getSizeDefinition().getCode());
            }
            // The product may match the line's product or its substitute. The finishing method
            // must match exactly, because no substitute finishing method is checked.
            if ((((plpc.getProduct().getID() == pnLine.getProduct().getID()) || (plpc.getProduct().getID() == pnLine.getSubstituteProductID()))
                 && sizeMatch
                 && (plpc.getFinishingMethod().getID() == pnLine.getFinishingMethod().getID()))) {
                // Removal goes through the iterator so the list can shrink while it is being
                // walked.
                itLines.remove();
            }
        }
    }
}

/**
 * Asks the data layer whether the invoice date falls in a temporary garment rent-stop period for
 * the customer, and stores the result on invoiceEntities for later steps. It writes a level-2
 * debug message only when the answer is true.
 */
public void setGarmentRentStop(InvoiceHeader invoiceHeader, InvoiceEntities invoiceEntities, AbstractInvoiceGenerator<? extends PersistentObject> parentInvoiceGenerator) throws ServerArchipelException{
    boolean garmentRentStop = pdTemporaryGarmentRentStop.isDateInStopPeriod(invoiceHeader.getCustomer().getID(), invoiceHeader.getInvoiceDate());
    invoiceEntities.setGarmentRentStop(garmentRentStop);

    if (garmentRentStop) {
        parentInvoiceGenerator.writeDebugMessage(2, "Customer is in rent stop period");
    }
}

/**
 * Turns a numeric origin code into a readable constant name for messages. Codes 1 to 6 have names;
 * any other value, including 0 and negatives, gives "unknown origin".
 */
protected String getOriginForCDN(int origin) {
    String s;
    switch (origin) {
        case 1:
            s = "ORIGIN_MANUAL";
            break;
        case 2:
            s = "ORIGIN_SOIL_RECEIVING_SCAN_WASH";
            break;
        case 3:
            s = "ORIGIN_SOIL_RECEIVING_SCAN_BULK";
            break;
        case 4:
            s = "ORIGIN_OUTSCAN";
            break;
        case 5:
            s = "ORIGIN_CONVERSION";
            break;
        case 6:
            s = "ORIGIN_SOIL_RECEIVING_RETURN_TO_OWNER";
            break;
        default:
            s = "unknown origin";
    }
    return s;
}

/**
 * Returns the earliest cut-off date among the activities. It returns null when the list is null or
 * empty.
 */
public Date calculateMinInvoicedTillDate(List<CustomerActivities> custActivities) {
    
    Iterator<CustomerActivities> it;
    CustomerActivities custActivity;
    Date minDate = null;

    if (custActivities != null) {
       it = custActivities.iterator();
       if (it.hasNext()) {
           // The first activity seeds the running minimum so that later entries have something to
           // compare against.
           custActivity = it.next();
           minDate = custActivity.getCutOffDate();
       }
       while (it.hasNext()) {
          custActivity = it.next();
          // The running value is replaced whenever compareSQLDates puts it after the candidate, so
          // ties keep the earlier entry.
          if (ABSDateUtils.compareSQLDates(minDate, (custActivity.getCutOffDate())) > 0) {
              minDate = custActivity.getCutOffDate();
          }
       }
   }
   return minDate;
}
 
@SuppressWarnings("unchecked")
public ArrayList calculateDeliveries(AbstractCustomerInvoiceGenerator<?> custInvGen, Customer customer, Date startDate, Date endDate) throws ServerArchipelException{
     Date date;

     // Without any delivery scheme the result is null, not an empty list, so callers must tell
     // these two cases apart.
     List<CustomerDeliverySchemePerWeek>  deliverySchemes = pdCustomerDeliveryScheme.loadAllInfo(customer.getID());
    
      //if there is no delivery scheme return null
     if ((deliverySchemes == null) || deliverySchemes.isEmpty())
         return null;
     
     ArrayList nonDeliveryDays = pdNonBusinessDay.getClosedDaysForCustomer(customer.getID(), startDate, endDate);
     DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
    
     // The days are sorted ascending so the day-by-day walk below only has to compare against the
     // head of the list.
     Collections.sort(nonDeliveryDays);
    
     ArrayList deliveryDates = new ArrayList();
    
     for (date = startDate;
            (ABSDateUtils.compareSQLDates(date, endDate) <= 0) &&
            (date != null);
            date = ABSDateUtils.getDatePlusDays(date, 1)) {
        boolean bOk = true;
        if (!nonDeliveryDays.isEmpty()) {
            // A matching head is removed, so the next closed day moves up to be compared with
            // later dates.
            Date firstNDD = (Date) nonDeliveryDays.get(0);
            if (ABSDateUtils.compareSQLDates(date, firstNDD) == 0) {
                custInvGen.writeDebugMessage(5, "Non Business Day: " + date);
                nonDeliveryDays.remove(0);
                bOk = false;
            }
        }
       
        if (bOk) {
            boolean found = false;
            Iterator it = deliverySchemes.iterator();
            // Schemes are tried in order and the search stops at the first active scheme that
            // lists today's weekday. This adds each date at most once even when schemes overlap.
            while (it.hasNext() && !found) {
                CustomerDeliverySchemePerWeek cdsw = (CustomerDeliverySchemePerWeek) it.next();
                // A scheme that is not active on this date is ignored even if it lists the
                // weekday.
                if (deliverySchemeProcedures.isDeliverySchemeActive(cdsw, date)) {
                    if (cdsw.getAllDays() != null) {
                        Iterator itDays = cdsw.getAllDays().iterator();
                        while (itDays.hasNext() && !found) {
                            Day day = (Day) itDays.next();
                            // Scheme days are matched by their ID against the ABS weekday number
                            // of the date.
                            if (ABSDateUtils.getABSDayOfWeek(date) == day.getID()) {
                                found = true;
                                deliveryDates.add(date);
                            }
                        }
                    }
                }
            }
         }
     }
    
     return deliveryDates;
}

/**
 * Skips lines that are not invoiced and expands pack lines into their contents
 * for products whose washes are charged.
 */
public void prepareDeliveryNoteLines(AbstractCustomerInvoiceGenerator<?> custInvGen, ArrayList<ProductListPerCustomer> plpcLines, List<PackingNote> deliveryNotes, boolean skipLines) {

    // Nothing is done when either list is null or empty.
    if ((plpcLines == null) || plpcLines.isEmpty())
        return;
    
    if ((deliveryNotes == null) || deliveryNotes.isEmpty())
        return;
    
    ProductListPerCustomer plpc;
    PackingNoteLine pnLine;
    Iterator<ProductListPerCustomer> it = plpcLines.iterator();
    Iterator itDN;
    Iterator itLines;

    // These settings are read once and passed to every shouldInvoice check in the loop.
    boolean hasUnderUse = custInvGen.getSettingOrModule().hasModule(ABSModules.UNDERUSE);
       
    boolean ssCogEnabled = custInvGen.getSettingOrModule().isSsCogEnabled();
    boolean ssChargeWashChangesWeek = custInvGen.getSettingOrModule().isSsChargeWashChangesWeek();
           
    while (it.hasNext()) {
        plpc = it.next();
        // A customer line whose three shouldInvoice checks are all false is not invoiced. Its
        // delivery lines are dropped only when skipLines is set, and removal uses an exact match,
        // so a "*" size does not widen it.
        if (!plpc.shouldInvoice(2, 0, hasUnderUse, ssCogEnabled, ssChargeWashChangesWeek)
                && !plpc.shouldInvoice(5, 0)
                && !plpc.shouldInvoice(1, -1)) {
            if (skipLines) {
                custInvGen.writeDebugMessage(2, "SKIP " + plpc.getProduct().getCode() + ", " + plpc.getSizeDefinition().getCode() + ", "
                        + plpc.getFinishingMethod().getCode());
                removeMatchingLines(plpc, deliveryNotes, true);
            }
            continue;
        }
        // Charge-washes-pack values 2 and 3 both expand pack lines into their contents. Other
        // values leave the notes untouched for this customer line.
        if ((plpc.getChargeWashesPack() == 2)
                || (plpc.getChargeWashesPack() == 3)) {
            custInvGen.writeDebugMessage(2, "PREPARE " + plpc.getProduct().getCode() + ", " + plpc.getSizeDefinition().getCode() + ", "
                    + plpc.getFinishingMethod().getCode());
            itDN = deliveryNotes.iterator();
            while (itDN.hasNext()) {
                PackingNote packingNote = (PackingNote) itDN.next();
                // Notes with a free-of-charge reason, notes delivered on a date when the customer
                // line is inactive, and notes without lines are left unchanged.
                if ((packingNote.getFreeOfChargeReason() != null)
                        || !plpc.isActive(packingNote.getDeliveryDate())
                        || (packingNote.getAllPackingNoteLines() == null))
                    continue;
                
                itLines = packingNote.getAllPackingNoteLines().iterator();
                // New lines are collected apart and appended after the walk. Adding them during
                // iteration would break the iterator, and it would also walk the new lines again.
                List linesToAdd = new ArrayList();
                while (itLines.hasNext()) {
                    pnLine = (PackingNoteLine) itLines.next();
                    // Every line walked in a processed note is flagged 'X', whether or not it
                    // matches.
                    pnLine.setDbFlag('X');
                    // Only pack products with contents match here. The product must match exactly,
                    // with no substitute; the size must match or the customer size code must be
                    // "*"; and the finishing method must match.
                    if (pnLine.getProduct().isPack() && (pnLine.getProduct().getAllPackContents() != null)
                            && (plpc.getProduct().getID() == pnLine.getProduct().getID())
                            && (((plpc.getSizeDefinition().getID() == pnLine.getSizeDefinition().getID())) || plpc.getSizeDefinition().getCode().equals("*"))
                            && (plpc.getFinishingMethod().getID() == pnLine.getFinishingMethod().getID())) {
                        // Each content line points back to the pack line through pnlIdForPACK, and
                        // it takes its product, size and finishing method from the contents.
                        for (PackContents pc : pnLine.getProduct().getAllPackContents()) {
                            PackingNoteLine pnl = new PackingNoteLine();
                            pnl.setPnlIdForPACK(pnLine.getID());
                            pnl.setProduct(pc.getProduct());
                            pnl.setSizeDefinition(pc.getSizeDefinition());
                            pnl.setFinishingMethod(pc.getFinishingMethod());
                            // The content quantity is scaled by the pack quantity. Example: a pack
                            // holding 3 items with 4 packs delivered gives a line for 12.
                            pnl.setDeliveredAmount(pc.getAmount() * pnLine.getDeliveredAmount());
                            linesToAdd.add(pnl);
                        }
                        // With value 2 the pack line itself is removed and its ID is kept in the
                        // note's ID list. With value 3 the pack line stays next to its contents.
                        if ((plpc.getChargeWashesPack() == 2)) {
                            ArrayList<Long> pnlIdToAdd = packingNote.getPackingNoteLinesIds();
                            if (pnlIdToAdd == null) {
                                pnlIdToAdd = new ArrayList<>();
                            }
                            pnlIdToAdd.add(pnLine.getID());
                            packingNote.setPackingNoteLinesIds(pnlIdToAdd);
                            itLines.remove();
                        }
                    }
                }
                // The content lines are appended at the end of the note's line list.
                if ((linesToAdd != null) && !linesToAdd.isEmpty()) {
                    packingNote.getAllPackingNoteLines().addAll(linesToAdd);
                }
            }
        }
    }
    
}

/**
 * Loads the not-yet-invoiced delivery notes for the invoice's customer and period, all in printed
 * status key "30". Invoice type 1 outside forecast generation also adds correction notes. The
 * data-layer overload depends on whether customer activities are given and whether invoice line
 * types 2 or 5 are defined.
 */
public List<PackingNote> findDeliveryNotesToInvoice(AbstractCustomerInvoiceGenerator<?> custInvGen, InvoiceHeader ih, List<CustomerActivities> custActivities) throws ServerArchipelException {
    List<PackingNote> deliveryNotes = null;
    List correctionTickets;
    // When checkInvoicedBU is off, -1L is passed instead of the invoice business unit ID.
    boolean checkInvoicedBU = custInvGen.getSettingOrModule().isCheckInvoicedBU();
    boolean directInvoiceAllServices = custInvGen.getInvoiceEntities().isDirectInvoiceAllServices(); 

    Status statusDelNotePrinted =  custInvGen.getInvoiceEntities().getStatusPackingNote().get("30");
    
    boolean tgForecastGen = ((InvoiceParametersForPeriodicalInvoiceDTO)custInvGen.getGlobalParam()).isTgForecastGen();
    
    Date startDateForDN = ih.getStartDate();
    // For the LLG company, when the start weekday number is before Sunday's and a next period
    // exists, the search starts one day before the week's first day as ABSDateUtils computes it.
    if ( custInvGen.getSettingOrModule().isForCompanyLLG() &&
         ABSDateUtils.getABSDayOfWeek(startDateForDN)< ABSDateUtils.fromJavaToABSDayOfWeek(Calendar.SUNDAY) &&
         ih.getNextPeriodStartDate()!=null) {
        startDateForDN = ABSDateUtils.getDatePlusDays(ABSDateUtils.getDateFirstDayOfWeek(ih.getStartDate()), -1);
    }

    	
    // When neither line type 2 nor 5 is defined, the overloads without the extra true flag are
    // used, and correction notes can be added.
    if (!isInvoiceLineTypeDefined(custInvGen, 2) && !isInvoiceLineTypeDefined(custInvGen, 5)) {
        if (custActivities != null) {
        	deliveryNotes = pdPackingNote.getNotInvoicedNotes(
                    ih.getCustomer().getID(), 
                    statusDelNotePrinted.getID(),
                    (checkInvoicedBU ? ih.getInvoiceBusinessUnit().getID() : -1L),
                    startDateForDN, 
                    ih.getEndDate(),
                    directInvoiceAllServices ? false : ih.getCustomer().isDirectInvDeliveries(),
                    true, ih.getInvoiceType(), tgForecastGen, custActivities);
        } else {
        	deliveryNotes = pdPackingNote.getNotInvoicedNotes(
        			ih.getCustomer().getID(), 
                    statusDelNotePrinted.getID(),
                    (checkInvoicedBU ? ih.getInvoiceBusinessUnit().getID() : -1L),
                    startDateForDN, 
                    ih.getEndDate(),
                    directInvoiceAllServices ? false : ih.getCustomer().isDirectInvDeliveries(),
                    true, ih.getInvoiceType(), tgForecastGen);
        }
    	// Correction notes are searched only from startDateForDN, with no end date. They are added
    	// only for invoice type 1 outside forecast generation.
    	if ((ih.getInvoiceType() == 1) && !tgForecastGen) {
            correctionTickets = null;
            if (custActivities != null) {
                correctionTickets = pdPackingNote.getNotInvoicedNotes(ih.getCustomer().getID(),
                                                                      statusDelNotePrinted.getID(),
                                                                      (checkInvoicedBU ? ih.getInvoiceBusinessUnit().getID() : -1L),
                                                                      startDateForDN, 3, true, custActivities);
            } else {
                correctionTickets = pdPackingNote.getNotInvoicedNotes(ih.getCustomer().getID(),
                                                                      statusDelNotePrinted.getID(),
                                                                      (checkInvoicedBU ? ih.getInvoiceBusinessUnit().getID() : -1L),
                                                                      startDateForDN, 3, true);
            }
            // An empty main result is replaced by the correction list; otherwise the correction
            // notes are appended to it.
            if (deliveryNotes.isEmpty()) {
                deliveryNotes = correctionTickets;
            } else {
                deliveryNotes.addAll(correctionTickets);
            }
    	}
    } else if (custActivities != null) {
    	// When line type 2 or 5 is defined, the overloads with the extra true flag are used and no
    	// correction notes are added.
    	deliveryNotes = pdPackingNote.getNotInvoicedNotes(ih.getCustomer().getID(),
                statusDelNotePrinted.getID(),
                (checkInvoicedBU ? ih.getInvoiceBusinessUnit().getID() : -1L),
                startDateForDN,
                ih.getEndDate(),
                directInvoiceAllServices ? false : ih.getCustomer().isDirectInvDeliveries(),
                true, ih.getInvoiceType(), tgForecastGen, true,  custActivities);
    } else {
    	deliveryNotes = pdPackingNote.getNotInvoicedNotes(ih.getCustomer().getID(),
                statusDelNotePrinted.getID(),
                (checkInvoicedBU ? ih.getInvoiceBusinessUnit().getID() : -1L),
                startDateForDN,
                ih.getEndDate(),
                directInvoiceAllServices ? false : ih.getCustomer().isDirectInvDeliveries(),
                true, ih.getInvoiceType(), tgForecastGen, true);
    }
    return deliveryNotes;
}

/**
 * A line type counts as defined when the invoice line type map has a non-null entry for that key.
 */
protected boolean isInvoiceLineTypeDefined(AbstractCustomerInvoiceGenerator<?> custInvGen, int type) throws ServerArchipelException{
    return custInvGen.getInvoiceEntities().getInvoiceLineTypes().get(type) != null;
}


/**
 * Groups qualifying notes by process business unit, then by cost center ID, into sets. Only notes
 * with lines or containers, no free-of-charge reason, origin other than 3, a process business unit
 * and a positive cost center ID qualify. It returns null when no note qualifies.
 */
public HashMap getDistinctDeliveryDatesNoCorrTickets(List<PackingNote> deliveryNotes, int ssSpcChargePerDelNot){
    HashMap deliveryDatesPerBu = null;
    HashMap deliveryDatesPerCostCenter = null;
    HashSet deliveryDates = null;
    if (deliveryNotes != null && !deliveryNotes.isEmpty()) {
        Iterator<PackingNote> itDNotes = deliveryNotes.iterator();
        while (itDNotes.hasNext()) {
            PackingNote pn = itDNotes.next();

            List pnContainer = pn.getAllPNContainers();
            if (((pn.getAllPackingNoteLines() == null) || pn.getAllPackingNoteLines().isEmpty())
                    && ((pnContainer == null) || pnContainer.isEmpty())) {
                continue;
            }

            BusinessUnit processBU = pn.getProcessBU();
            // The ID stays -1 when the note has no distribution point or cost center, and the ccID
            // > 0 test then drops the note.
            long ccID = -1;
            if (pn.getDistributionPoint() != null && pn.getDistributionPoint().getCostCenter() != null) {
                ccID = pn.getDistributionPoint().getCostCenter().getID();
            }

            if ((pn.getFreeOfChargeReason() == null) && pn.getOrigin() != 3 && processBU != null && ccID > 0) {
                if (deliveryDatesPerBu == null) {
                    deliveryDatesPerBu = new HashMap();
                }
                deliveryDatesPerCostCenter = (HashMap) deliveryDatesPerBu.get(processBU);
                if (deliveryDatesPerCostCenter == null) {
                    deliveryDatesPerCostCenter = new HashMap();
                }
                deliveryDates = (HashSet) deliveryDatesPerCostCenter.get(ccID);
                if (deliveryDates == null) {
                    deliveryDates = new HashSet();
                }
                
                // With setting value 0 each note adds a DTOPackingNote carrying its date and
                // reference number, with an empty string when the reference is null. Any other
                // value adds only the delivery date, so two notes for the same business unit and
                // cost center on one day give a single entry.
                if(ssSpcChargePerDelNot == 0) {
                    DTOPackingNote dtopn = new DTOPackingNote(pn.getID());
                	dtopn.setDeliveryDate(pn.getDeliveryDate());
                        dtopn.setReferenceNumber(pn.getReferenceNumber()!= null ? pn.getReferenceNumber() : ""); 
                        deliveryDates.add(dtopn);
                }
                else  deliveryDates.add(pn.getDeliveryDate());
                
                // The inner map and the set are put back each time, which registers any that were
                // created for this note.
                deliveryDatesPerCostCenter.put(ccID, deliveryDates);
                
                deliveryDatesPerBu.put(processBU, deliveryDatesPerCostCenter);
                  
            }
        }
    }
    return deliveryDatesPerBu;
        
}
 

/**
 * Loads the not-yet-invoiced weighing tickets in status key "30" for the customer, period and soil
 * flag. It adds older correction tickets for invoice type 1 outside forecast generation, then
 * fills their lines using the customer's weighing categories.
 */
public ArrayList findWeighingTicketsToInvoice(AbstractCustomerInvoiceGenerator<?> custInvGen, Customer customer, int invoiceType, boolean soil, Date startDate, Date endDate, BusinessUnit invoiceBU, boolean tgForecastGen, List<CustomerActivities> customerActivities) throws ServerArchipelException{
    boolean checkInvoicedBU = custInvGen.getSettingOrModule().isCheckInvoicedBU();
    Status statusWNotePrinted = custInvGen.getInvoiceEntities().getStatusWeighingTicket().get("30");
    // As with delivery notes, -1L is passed instead of the business unit ID when checkInvoicedBU
    // is off.
    ArrayList tickets = pdWeighingTicket.getNotInvoicedTickets(customer.getID(), statusWNotePrinted.getID(), soil, (checkInvoicedBU ? invoiceBU.getID() : -1L), startDate, endDate, tgForecastGen, customerActivities);
    if ((invoiceType == 1) && !tgForecastGen) {
    	ArrayList correctionTickets = pdWeighingTicket.getOldNotInvoicedTickets(customer.getID(), statusWNotePrinted.getID(), soil,
                                                                  (checkInvoicedBU ? invoiceBU.getID() : -1L),
                                                                  startDate, 2);
    	// A null main result is replaced by the correction list; otherwise the correction tickets
    	// are appended.
    	if (tickets == null) {
    		tickets = correctionTickets;
    	} else {
    		tickets.addAll(correctionTickets);
    	}
    }
    // The lines are filled on the list that was just assembled, so correction tickets get their
    // lines too.
    pdWeighingTicketLine.fillLinesToInvoice(tickets, customerActivities, custInvGen.getInitialCollection(CustomerCollection.WEIGHINGCATEGORYPERCUSTOMER));
    return tickets;
}


}
