/*
 * Creates a manual invoice header with its lines, special charges, tax lines, currency data and
 * contract PO checks, and finds or creates the delivery stop an invoice is tied to.
 * addManualInvoiceHeader fills the header and may bind it to a stop of its route control. It then
 * checks exchange rates and persists the header to get its id, adds lines and charges, and
 * recomputes totals before the module-specific currency and tax work. The public stop overloads
 * lead to getOrCreateStopForRouteControlAndCustomerTransactionless, which queries stops, retries
 * with a looser query, takes the first after sorting, and creates a stop when none matches.
 * Boolean options travel through the stop lookup in a small fluent flags object.
 */
package obvatia.bl.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.invgen.line.InvoiceLineTaxes;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.price.PriceListPerCustomer;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDInvoiceLine;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDStop;
import obvatia.dal.customer.PDCurrency;
import obvatia.dal.customer.PDCurrencyExchangeRate;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.delivery.PDRouteStop;
import obvatia.dal.price.PricesPDHelper;
import obvatia.dto.contract.DTOContractPONumber;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.springframework.stereotype.Service;

@Service
public class ManualInvoiceService
    implements MethodObject
{

    /**
     * Persistence helpers for headers, lines, currencies, route controls, route stops, stops and
     * routes; each is used without a null check, so all must be set before any method runs.
     */
    private PDInvoiceHeader pdInvoiceHeader;
    private PDInvoiceLine pdInvoiceLine;
    private PDCurrencyExchangeRate pdCurrencyExchangeRate;
    private PDCurrency pdCurrency;
    private PDRouteControl pdRouteControl;
    private PDRouteStop pdRouteStop;
    private PDStop pdStop;
    private PDRoute pdRoute;
    private BillingService billingService;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Fills obj in place and runs its steps in a fixed order: lines need the header id, and totals
     * need the lines. Exceptions from the route-control, currency and contract PO checks propagate
     * to the caller.
     */
    public List addManualInvoiceHeader(InvoiceHeader obj, boolean updateForMinimumInvoiceAmount, boolean updateSpecialCharges, BusinessUnit invoiceBU)
        throws ServerArchipelException
    {
        // invoiceHeader is only an alias of obj, so later calls that pass both hand over the same
        // object twice.
        InvoiceHeader invoiceHeader = obj;
        boolean hasVertexTax = hasModule(ABSModules.VERTEXTAX);
        boolean throwWarningException = false;
        StringBuilder errorMsg = new StringBuilder("");
        InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
        // A header with an invoice-header client counts as a client invoice: it skips special
        // charges, gets residential service 1 and always updates credit squeeze.
        boolean isPWBClientInvoice = invoiceHeader.getInvoiceHeaderClient() != null;
        initializeInvoiceHeader(invoiceBU, invoiceHeader, invoiceManualMaintenance, isPWBClientInvoice);
        // Credit squeeze is turned off only when all three hold: not a client invoice, the
        // debtor's billing is consolidated, and the header is to be added to the consolidated
        // invoice.
        boolean updateCreditSqueeze = isPWBClientInvoice || !invoiceHeader.getDebtor().getCustomerBillingInfo().isConsolidatedInvoice() || !invoiceHeader.isAddtoConsolidatedInv();
        // Tax lines are built during line creation only when credit squeeze is updated, the plant
        // has a tax line type, the Vertex tax module is off and taxes are not carried on the
        // statement; with Vertex on, setUpVertexTaxes attaches taxes afterwards instead.
        boolean updateTaxLines = updateCreditSqueeze && invoiceManualMaintenance.isTaxInvoiceLineTypeDefinedForPlant() && !hasVertexTax && !isTaxOnStatement(invoiceHeader);
        // A route-control problem either throws, for a moved stop, or returns true with a warning
        // in errorMsg after detaching the header from route control, stop and route stop.
        if(invoiceHeader.getRouteControl() != null)
            throwWarningException = setUpInvoiceHeaderBasedOnRouteControl(invoiceHeader, errorMsg);
        // Exchange rates are checked before the header is created, so a missing rate aborts before
        // the create call.
        if(hasModule(ABSModules.INVOICECURRENCY))
            setInvoiceHeaderCurrency(invoiceHeader, invoiceManualMaintenance, errorMsg);
        // The generated id is stored on the header before any line is added, since the line and
        // charge methods work on this same header.
        long id = pdInvoiceHeader.create(true, invoiceHeader);
        invoiceHeader.setID(id);
        setUpSpecialChargesAndTaxes(obj, updateForMinimumInvoiceAmount, updateSpecialCharges, invoiceHeader, invoiceManualMaintenance, updateTaxLines, isPWBClientInvoice);
        // Totals are recalculated only after every line, special charge and minimum amount line
        // has been added.
        pdInvoiceHeader.updateInvoiceHeaderAmounts(invoiceHeader, true, true, true, updateCreditSqueeze);
        if(hasModule(ABSModules.INVOICECURRENCY))
        {
            // The header is reloaded before currency lines are built, so they see the amounts just
            // updated.
            pdInvoiceHeader.load(invoiceHeader);
            invoiceManualMaintenance.createOrUpdateInvoiceHeaderCurrencyWithLines(invoiceHeader, true);
        }
        if(hasVertexTax)
            setUpVertexTaxes(invoiceHeader, invoiceManualMaintenance, true);
        // Contract PO assignment runs only with the contract PO module on and setting
        // SIMPLEINVOICEPO equal to 0.
        if(hasModule(ABSModules.CONTRACTPO) && getIntSettingValue("SIMPLEINVOICEPO") == 0)
        {
            billingService.setDummyPOAndContractPOList(invoiceHeader);
            // Sums the remaining value over all contract POs, with a null list counting as 0; e.g.
            // remaining values 50 and -80 sum to -30, which is below zero and throws.
            double totalRemainingValueOfContractPO = invoiceHeader.getContractPOList() != null ? invoiceHeader.getContractPOList().stream().mapToDouble(DTOContractPONumber::getRemainedValue).sum() : 0D;
            if(totalRemainingValueOfContractPO < 0.0D)
                throw new ServerArchipelException(getResourceBundle().getString("msgValueAssignedToPOGreaterRemainingValueContractPO"));
        }
        // Result: invoice id, warning message (or null) and invoice business unit
        List idAndMsg = new ArrayList();
        // The message is returned only in the route-control warning case; any other text left in
        // errorMsg is dropped.
        if(!throwWarningException)
            errorMsg = null;
        idAndMsg.add(Long.valueOf(id));
        idAndMsg.add(errorMsg != null ? errorMsg.toString() : null);
        idAndMsg.add(invoiceHeader.getInvoiceBusinessUnit());
        return idAndMsg;
    }

    /**
     * Taxes count as carried on the statement only when the period statement and tax-on-statement
     * modules are both on, the customer is taxable, its payment method is 2 and the debtor's
     * send-statement value is not 3.
     */
    private boolean isTaxOnStatement(InvoiceHeader invoiceHeader)
    {
        return hasModule(ABSModules.PERIODSTATEMENT) && hasModule(ABSModules.TAXONSTATEMENT) && invoiceHeader.getCustomer().isTaxable() && invoiceHeader.getCustomer().getPaymentMethod() == 2 && invoiceHeader.getDebtor().getCustomerBillingInfo().getSendStatement() != 3;
    }

    /**
     * Reloads the header so its stored lines are present, then attaches US taxes to each line that
     * has no tax group yet and stores the resulting group and type; lines that already have a
     * group are left unchanged.
     */
    private void setUpVertexTaxes(InvoiceHeader invoiceHeader, InvoiceManualMaintenance invoiceManualMaintenance, boolean hasVertexTax)
        throws ServerArchipelException
    {
        pdInvoiceHeader.load(invoiceHeader);
        InvoiceLineTaxes ilt = Main.getBean(InvoiceLineTaxes.class);
        // The double cast only retypes the returned list so its elements can be read as
        // InvoiceLine.
        for(InvoiceLine invLine : (ArrayList<InvoiceLine>)(ArrayList)invoiceHeader.getInvoiceLines())
        {
            if(invLine.getTaxGroup() == null)
            {
                Country taxableCountry = invoiceManualMaintenance.getTaxableCountry();
                ilt.attachTaxesToASingleInvoiceLineUS(invLine, hasVertexTax, taxableCountry, invoiceHeader.getCustomer().getCountry().getID());
                pdInvoiceLine.storeTaxGroupAndType(invLine);
            }
        }
    }

    /**
     * obj and invoiceHeader are the same object here. Price lists of type 10 active on the header
     * end date are fetched once and shared by every charge step. Order: fixed-amount charges, then
     * each product or various line with its own charges, then charges applied to other charge
     * lines, then invoice-amount-dependent charges, and last the minimum invoice amount lines.
     */
    private void setUpSpecialChargesAndTaxes(InvoiceHeader obj, boolean updateForMinimumInvoiceAmount, boolean updateSpecialCharges, InvoiceHeader invoiceHeader, InvoiceManualMaintenance invoiceManualMaintenance, boolean updateTaxLines, boolean isPWBClientInvoice)
        throws ServerArchipelException
    {
        List<PriceListPerCustomer> specialChargePriceLists = Main.getBean(PricesPDHelper.class).getAllActivePriceLists(invoiceHeader.getCustomer(), 10, invoiceHeader.getEndDate(), PriceListPerCustomer.class);
        if(updateSpecialCharges && !isPWBClientInvoice)
            invoiceManualMaintenance.updateFixedAmountSpecialChargeLines(invoiceHeader, true, updateTaxLines, specialChargePriceLists, true);
        if(obj.getInvoiceLines() != null)
        {
            // Only product and various lines are added; lines of any other type in the list are
            // skipped.
            for(InvoiceLine invLine : obj.getInvoiceLines())
            {
                if(invLine instanceof InvoiceLineProduct)
                {
                    invoiceManualMaintenance.addManualInvoiceLineProduct((InvoiceLineProduct)invLine, updateTaxLines, false);
                    if(updateSpecialCharges && !isPWBClientInvoice)
                        invoiceManualMaintenance.updateSpecialChargesForInvoiceLine(invLine, true, updateTaxLines, specialChargePriceLists, false);
                }
                if(invLine instanceof InvoiceLineVarious)
                {
                    invoiceManualMaintenance.addManualInvoiceLineVarious((InvoiceLineVarious)invLine, updateTaxLines, false);
                    if(updateSpecialCharges && !isPWBClientInvoice)
                        invoiceManualMaintenance.updateSpecialChargesForInvoiceLine(invLine, true, updateTaxLines, specialChargePriceLists, false);
                }
            }
        }
        if(updateSpecialCharges && !isPWBClientInvoice)
        {
            invoiceManualMaintenance.updateSpChargeAppliedToSpecialChargeInvLine(invoiceHeader, true, updateTaxLines, specialChargePriceLists, false);
            invoiceManualMaintenance.updateSpecialChargeInvoiceLineInvAmtDependent(invoiceHeader, true, updateTaxLines, specialChargePriceLists);
        }
        // Minimum invoice amount lines are added even for client invoices, unlike special charges.
        if(updateForMinimumInvoiceAmount)
            invoiceManualMaintenance.updateMinimumInvoiceAmountLines(obj, true, updateTaxLines, false, true, null);
    }

    /**
     * Hands the customer and plant currencies to the maintenance object, then requires an exchange
     * rate on the invoice date from the header currency to each of them that differs. An empty
     * rate list throws, with the same text written into errorMsg. Without a customer invoice
     * currency only the plant check runs. E.g. header in A, plant in B, customer in A: only A to B
     * is looked up.
     */
    private void setInvoiceHeaderCurrency(InvoiceHeader invoiceHeader, InvoiceManualMaintenance invoiceManualMaintenance, StringBuilder errorMsg)
        throws ServerArchipelException
    {
        Currency currency = null;
        Currency plantCountryCurrency = null;
        Currency customerInvoiceCurrency = null;
        plantCountryCurrency = pdCurrency.getPlantCurrencyByBU(invoiceHeader.getInvoiceBusinessUnit().getID());
        customerInvoiceCurrency = invoiceHeader.getCustomer().getInvoiceCurrency();
        currency = invoiceHeader.getCurrency();
        invoiceManualMaintenance.setCustomerInvoiceCurrency(customerInvoiceCurrency);
        invoiceManualMaintenance.setPlantCountryCurrency(plantCountryCurrency);
        if(!plantCountryCurrency.equals(currency))
        {
            ArrayList exchangeRateValues = pdCurrencyExchangeRate.getExchangeRateForCurrenciesAndDate(currency.getID(), plantCountryCurrency.getID(), invoiceHeader.getInvoiceDate());
            if(exchangeRateValues.isEmpty())
            {
                errorMsg.replace(0, errorMsg.length(), "No exchangeRate for plantCountryCurrency");
                throw new ServerArchipelException(errorMsg.toString());
            }
        }
        if(customerInvoiceCurrency != null && !customerInvoiceCurrency.equals(currency))
        {
            ArrayList exchangeRateValues = pdCurrencyExchangeRate.getExchangeRateForCurrenciesAndDate(currency.getID(), customerInvoiceCurrency.getID(), invoiceHeader.getInvoiceDate());
            if(exchangeRateValues.isEmpty())
            {
                errorMsg.replace(0, errorMsg.length(), "No exchangeRate for currency : " + customerInvoiceCurrency.getCode());
                throw new ServerArchipelException(errorMsg.toString());
            }
        }
        // currency is the header's own value, so the header currency stays as it was.
        invoiceHeader.setCurrency(currency);
    }

    /**
     * Returns true only for a stop with status 1, after detaching the header from route control,
     * stop and route stop and writing the warning. Status 2 throws, naming the route and driving
     * date the stop moved to. Any other found status binds the stop to the header. With no stop
     * found only errorMsg is set; the flag stays false and the header keeps its route control.
     */
    private boolean setUpInvoiceHeaderBasedOnRouteControl(InvoiceHeader invoiceHeader, StringBuilder errorMsg)
        throws ServerArchipelException
    {
        // The two-argument lookup runs in its own committing transaction and may create a stop
        // when none matches.
        Stop stop = getStopForRouteControlAndCustomer(invoiceHeader.getCustomer(), invoiceHeader.getRouteControl());
        boolean throwWarningException = false;
        if(stop == null)
            errorMsg.replace(0, errorMsg.length(), getResourceBundle().getString("msgCustomer") + " " + invoiceHeader.getCustomer().getNumber() + " " + getResourceBundle().getString("msgDoesNotHaveActiveStop"));
        else
        if(stop.getStatus() == 1)
        {
            errorMsg.replace(0, errorMsg.length(), getResourceBundle().getString("msgBilling4") + " " + stop.getStopNumber() + " " + getResourceBundle().getString("msgBilling5") + " " + invoiceHeader.getRouteControl().getRoute().getRouteNumber() + "/" + String.valueOf(invoiceHeader.getRouteControl().getDrivingDate()) + " " + getResourceBundle().getString("msgBilling6") + " " + invoiceHeader.getCustomer().getNumber() + " " + getResourceBundle().getString("msgBilling12"));
            throwWarningException = true;
            invoiceHeader.setRouteControl(null);
            invoiceHeader.setStop(null);
            invoiceHeader.setRouteStop(null);
        } else
        if(stop.getStatus() == 2)
        {
            // The move-to stop, its route control and route were loaded by
            // fillInfoForMovedOutStop, which throws earlier if a status 2 stop has no move-to
            // stop.
            errorMsg.replace(0, errorMsg.length(), getResourceBundle().getString("msgBilling2") + " " + stop.getMoveToStop().getRouteControl().getRoute().getRouteNumber() + " " + stop.getMoveToStop().getRouteControl().getRoute().getDescription() + " " + getResourceBundle().getString("msgBilling3") + " " + String.valueOf(stop.getMoveToStop().getRouteControl().getDrivingDate()) + " . " + getResourceBundle().getString("msgBilling9"));
            throw new ServerArchipelException(errorMsg.toString());
        } else
        {
            invoiceHeader.setStop(stop);
        }
        return throwWarningException;
    }

    /**
     * Refreshes cached data for the customer, fills header defaults from the business unit, loads
     * tax groups for the customer's states when present, and records residential service as 1 for
     * client invoices, else 0.
     */
    private void initializeInvoiceHeader(BusinessUnit invoiceBU, InvoiceHeader invoiceHeader, InvoiceManualMaintenance invoiceManualMaintenance, boolean isPWBClientInvoice)
        throws ServerArchipelException
    {
        invoiceManualMaintenance.refreshDBInfoForManualIH(invoiceHeader.getCustomer().getID());
        invoiceManualMaintenance.fillManualInvoiceHeaderInfo(invoiceHeader, invoiceBU);
        if(invoiceHeader.getCustomer().getStates() != null)
            invoiceManualMaintenance.loadStatesTaxGroup(invoiceHeader.getCustomer().getStates());
        invoiceHeader.setContainResidentialService(isPWBClientInvoice ? 1 : 0);
    }

    public Stop getStopForRouteControlAndCustomer(Customer customer, RouteControl rc)
        throws ServerArchipelException
    {
        // The null literal selects the RouteStop overload, not the boolean one, so this path
        // passes neither route stop nor invoice date.
        return getStopForRouteControlAndCustomer(customer, rc, null);
    }

    public Stop getStopForRouteControlAndCustomer(Customer customer, RouteControl rc, boolean isSpecialOrder)
        throws ServerArchipelException
    {
        // Calls the seven-argument overload through runThroughProxy rather than on this; that
        // overload carries the REQUIRES_NEW, committing transaction annotation.
        return runThroughProxy(this).getStopForRouteControlAndCustomer(customer, rc, null, null, isSpecialOrder, false, false);
    }

    public Stop getStopForRouteControlAndCustomer(Customer customer, RouteControl rc, RouteStop rs)
        throws ServerArchipelException
    {
        return getStopForRouteControlAndCustomer(customer, rc, rs, null);
    }

    /**
     * With a null invoice date the active-period check in the lookup is skipped.
     */
    public Stop getStopForRouteControlAndCustomer(Customer customer, RouteControl rc, RouteStop rs, Date invoiceDate)
        throws ServerArchipelException
    {
        return runThroughProxy(this).getStopForRouteControlAndCustomer(customer, rc, rs, invoiceDate, false, false, false);
    }

    /**
     * Runs the full find-or-create with moved set to false and ERP handling off, without the
     * transaction annotation of the public lookups.
     */
    public Stop getOrCreateStopForRouteControlAndCustomerTransactionless(Customer customer, RouteControl rc, RouteStop rs, Date invoiceDate, boolean isSpecialOrder, boolean matchDeliveryPointForRouteStop, boolean isServicesExcludeRegular)
            throws ServerArchipelException
    {
        FlagsStopForRouteControlAndCustomerTransactionless flags = new FlagsStopForRouteControlAndCustomerTransactionless().setSpecialOrder(isSpecialOrder).setMatchDeliveryPointForRouteStop(matchDeliveryPointForRouteStop).setServicesExcludeRegular(isServicesExcludeRegular).setMoved(false);
        return getOrCreateStopForRouteControlAndCustomerTransactionless(customer, rc, rs, invoiceDate, flags, false);
    }

    /**
     * Builds and persists a new stop. Without a route stop, outside ERP processing, it first looks
     * up the customer's route stop on that route active on invoiceDate. Stop number, delivery
     * point, contact, type, fee and instructions are copied from a known route stop; otherwise
     * stop type 4 is used. Services becomes 1 for special orders or services-exclude-regular
     * requests, and only when settlement is active for the current session.
     */
    public Stop createStopForRouteControl(Customer customer, RouteControl rc, RouteStop rs, Date invoiceDate, FlagsStopForRouteControlAndCustomerTransactionless flags, boolean isERPProcess)
            throws ServerArchipelException
    {
        // In ERP mode a null route stop stays null, so the new stop gets type 4.
        if(rs == null && !isERPProcess)
            rs = pdRouteStop.getRouteStopForCustomerForRouteActiveOnDate(customer.getID(), rc.getRoute().getID(), invoiceDate);
        Stop stop = new Stop();
        stop.setRouteControl(rc);
        stop.setRouteStop(rs);
        stop.setCustomer(customer);
        if(rs != null)
        {
            stop.setStopNumber(rs.getStopNumber());
            stop.setDeliveryPoint(rs.getDeliveryPoint());
            stop.setContactPerson(rs.getContactPerson());
            stop.setStopType(rs.getStopType());
            stop.setDeliveryFee(rs.getDeliveryFee());
            stop.setRouteListInstructions(getRouteListIntructions(rs, rc.getDrivingDate()));
        } else
        {
            stop.setStopType(4);
        }
        if((flags.isSpecialOrder || flags.isServicesExcludeRegular) && systemSettingsAndModulesMgr.isSettlementActive(ServerSessionMgr.getCurrentSession()))
            stop.setServices(1);
        stop.setID(pdStop.create(stop, false));
        // hasContact is set after the create call, on the returned object.
        stop.setHasContact(true);
        return stop;
    }

    /**
     * Returns null when route control or customer is null, or when the chosen stop's route stop is
     * not active on invoiceDate. No match creates a stop; several matches are sorted with
     * Stop.MyStopComparator and the first is used. A status 2 stop has its move-to data loaded or
     * causes an exception. In ERP mode a status 1 or 2 stop is replaced by a newly created stop.
     */
    public Stop getOrCreateStopForRouteControlAndCustomerTransactionless(Customer customer, RouteControl rc, RouteStop rs, Date invoiceDate, FlagsStopForRouteControlAndCustomerTransactionless flags, boolean isERPProcess)
            throws ServerArchipelException
    {
        if(rc == null || customer == null)
            return null;
        Stop stop = null;
        List<Stop> allStops = getStopListForRouteControlAndCustomer(customer, rc, rs, flags.matchDeliveryPointForRouteStop, flags.isMoved);
        if(ABSCollectionsUtils.isEmpty(allStops))
            return createStopForRouteControl(customer, rc, rs, invoiceDate, flags, false);
        if(allStops.size() > 1)
            Collections.sort(allStops, new Stop.MyStopComparator());
        // Only this first stop is checked. Its window includes the active date and excludes the
        // inactive date: with active day 10 and inactive day 20, invoice day 10 passes and day 20
        // returns null.
        stop = allStops.get(0);
        // A stop whose route stop is not active on the invoice date is not usable
        if(stop != null && stop.getRouteStop() != null && invoiceDate != null && (ABSDateUtils.compareSQLDates(stop.getRouteStop().getActiveDate(), invoiceDate) > 0 || ABSDateUtils.compareSQLDates(stop.getRouteStop().getInactiveDate(), invoiceDate) <= 0))
            return null;
        fillInfoForMovedOutStop(stop);
        // The replacement is created in ERP mode, so it skips the route stop lookup when rs is
        // null.
        if(isERPProcess && (stop.getStatus() == 1 || stop.getStatus() == 2))
            stop = createStopForRouteControl(customer, rc, rs, invoiceDate, flags, true);
        return stop;
    }

    /**
     * Queries stops by route control and customer, narrowed to the given route stop if any and to
     * status 3 for moved lookups. If nothing is found, it queries again without the route stop,
     * narrowed to the route stop's delivery point when matchDeliveryPointForRouteStop is set and a
     * delivery point exists. Callers test the result with ABSCollectionsUtils.isEmpty.
     */
    private List<Stop> getStopListForRouteControlAndCustomer(Customer customer, RouteControl rc, RouteStop rs, boolean matchDeliveryPointForRouteStop, boolean isMoved)
            throws ServerArchipelException
    {
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("routeControl", 1, Long.valueOf(rc.getID()), 9);
        sc.addCondition("customer", 1, Long.valueOf(customer.getID()), 9);
        if(rs != null)
            sc.addCondition("routeStop", 1, Long.valueOf(rs.getID()), 9);
        if(isMoved)
            sc.addCondition("status", 1, Long.valueOf(3L), 9);
        List<Stop> allStops = pdStop.getCollection(sc);
        if(ABSCollectionsUtils.isEmpty(allStops))
        {
            // Fall back to matching without the route stop
            sc = new SelectionCriteria();
            sc.addCondition("routeControl", 1, Long.valueOf(rc.getID()), 9);
            sc.addCondition("customer", 1, Long.valueOf(customer.getID()), 9);
            if(matchDeliveryPointForRouteStop && rs != null && rs.getDeliveryPoint() != null)
                sc.addCondition("deliverypointid", 1, Long.valueOf(rs.getDeliveryPoint().getID()), 9);
            if(isMoved)
                sc.addCondition("status", 1, Long.valueOf(3L), 9);
            allStops = pdStop.getCollection(sc);
        }
        return allStops;
    }

    /**
     * Acts only on status 2 stops. Without a move-to stop it loads the stop's own route control
     * and route for the message and throws; otherwise it loads the move-to stop, its route control
     * and route so callers can report where the stop went.
     */
    private void fillInfoForMovedOutStop(Stop stop) throws ServerArchipelException
    {
        if(stop != null && stop.getStatus() == 2)
            if(stop.getMoveToStop() == null)
            {
                pdRouteControl.loadInfo(stop.getRouteControl());
                pdRoute.loadInfo(stop.getRouteControl().getRoute());
                throw new ServerArchipelException(getResourceBundle().getString("msgBilling4") + " " + stop.getStopNumber() + " " + getResourceBundle().getString("msgBilling5") + " " + stop.getRouteControl().getRoute().getRouteNumber() + "/" + String.valueOf(stop.getRouteControl().getDrivingDate()) + " " + getResourceBundle().getString("msgBilling6") + " " + stop.getCustomer().getNumber() + " " + getResourceBundle().getString("msgBilling7"));
            } else
            {
                pdStop.loadInfo(stop.getMoveToStop());
                pdRouteControl.loadInfo(stop.getMoveToStop().getRouteControl());
                pdRoute.loadInfo(stop.getMoveToStop().getRouteControl().getRoute());
            }
    }

    /**
     * Packs the booleans into flags with moved false and delegates; shared by the plain and RO
     * transactional entries.
     */
    private Stop getStopForRouteControlAndCustomerBase(Customer customer, RouteControl rc, RouteStop rs, Date invoiceDate, boolean isSpecialOrder, boolean matchDeliveryPointForRouteStop, boolean isServicesExcludeRegular, boolean isERPProcess)
        throws ServerArchipelException
    {
        FlagsStopForRouteControlAndCustomerTransactionless flags = new FlagsStopForRouteControlAndCustomerTransactionless().setSpecialOrder(isSpecialOrder).setMatchDeliveryPointForRouteStop(matchDeliveryPointForRouteStop).setServicesExcludeRegular(isServicesExcludeRegular).setMoved(false);
        return getOrCreateStopForRouteControlAndCustomerTransactionless(customer, rc, rs, invoiceDate, flags, isERPProcess);
    }

    /**
     * Unlike the RO variant, always passes false for ERP processing.
     */
    @AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
    public Stop getStopForRouteControlAndCustomer(Customer customer, RouteControl rc, RouteStop rs, Date invoiceDate, boolean isSpecialOrder, boolean matchDeliveryPointForRouteStop, boolean isServicesExcludeRegular)
            throws ServerArchipelException
    {
        return getStopForRouteControlAndCustomerBase(customer, rc, rs, invoiceDate, isSpecialOrder, matchDeliveryPointForRouteStop, isServicesExcludeRegular, false);
    }

    @AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
    public Stop getStopForRouteControlAndCustomerRO(Customer customer, RouteControl rc, RouteStop rs, Date invoiceDate, boolean isSpecialOrder, boolean matchDeliveryPointForRouteStop, boolean isServicesExcludeRegular, boolean isERPProcess)
            throws ServerArchipelException
    {
        return getStopForRouteControlAndCustomerBase(customer, rc, rs, invoiceDate, isSpecialOrder, matchDeliveryPointForRouteStop, isServicesExcludeRegular, isERPProcess);
    }

    /**
     * Uses the route stop's own instructions when not empty; otherwise looks up the active
     * instructions for that route stop on the given date, which is the driving date here.
     */
    private String getRouteListIntructions(RouteStop rs, Date date)
        throws ServerArchipelException
    {
        if(ABSStringUtils.isEmpty(rs.getRoutListInstructions()))
            return pdRouteStop.getActiveRouteListInstructions(rs.getID(), date);
        else
            return rs.getRoutListInstructions();
    }

    /**
     * Falls back to the JVM default locale when there is no current session.
     */
    public ABSResourceBundle getResourceBundle()
    {
        return ABSResourceBundle.getBundle("ServerMessages_Res", ServerSessionMgr.getCurrentSession() == null ? Locale.getDefault() : getCurrentLocale());
    }

    /**
     * Searches only status 3 stops, with no delivery point filter on the retry. If none exists a
     * new stop is created; because services-exclude-regular is on, it gets services 1 when
     * settlement is active.
     */
    public Stop getMovedStopForRouteControlAndCustomer(Customer customer, RouteControl rc, RouteStop rs, Date invoiceDate, boolean isSpecialOrder) throws ServerArchipelException
    {
        FlagsStopForRouteControlAndCustomerTransactionless flags = new FlagsStopForRouteControlAndCustomerTransactionless().setSpecialOrder(isSpecialOrder).setMatchDeliveryPointForRouteStop(false).setServicesExcludeRegular(true).setMoved(true);
        return getOrCreateStopForRouteControlAndCustomerTransactionless(customer, rc, rs, invoiceDate, flags, false);
    }

    /**
     * Option holder for the stop lookup; every field defaults to false and is read directly by the
     * outer class, and each setter returns this so options chain in one expression.
     */
    private static class FlagsStopForRouteControlAndCustomerTransactionless
    {

        private boolean isSpecialOrder;
        private boolean matchDeliveryPointForRouteStop;
        private boolean isServicesExcludeRegular;
        private boolean isMoved;

        public FlagsStopForRouteControlAndCustomerTransactionless setSpecialOrder(boolean isSpecialOrder)
        {
            this.isSpecialOrder = isSpecialOrder;
            return this;
        }

        public FlagsStopForRouteControlAndCustomerTransactionless setMatchDeliveryPointForRouteStop(boolean matchDeliveryPointForRouteStop)
        {
            this.matchDeliveryPointForRouteStop = matchDeliveryPointForRouteStop;
            return this;
        }

        public FlagsStopForRouteControlAndCustomerTransactionless setServicesExcludeRegular(boolean isServicesExcludeRegular)
        {
            this.isServicesExcludeRegular = isServicesExcludeRegular;
            return this;
        }

        public FlagsStopForRouteControlAndCustomerTransactionless setMoved(boolean isMoved)
        {
            this.isMoved = isMoved;
            return this;
        }
    }
}
