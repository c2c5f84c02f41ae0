/*
 * Holds the state an invoice run shares, created afresh for each use as a prototype Spring bean.
 * initialize fills the run-wide part from the application cache and the data-access objects:
 * statuses per status type, invoice line types by ID, the plant's language and the direct-invoice
 * settings of periodical parameters. resetInvoiceEntitiesForCustomer clears the per-customer part
 * between customers, and resetInvoiceEntitiesFor_PLPC clears what belongs to one product list
 * line. The other methods sum delivered quantities per product list line, list special charges and
 * cache standard delivery lines once per run.
 */
package obvatia.bl.invgen;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Status;
import obvatia.bl.invgen.cust.AbstractCustomerInvoiceGenerator;
import obvatia.bl.invgen.cust.InvoiceSettingAndModulesReader;
import obvatia.bl.invgen.cust.ProcessedCustomerCollections;
import obvatia.bl.invgen.line.InvoiceLineAmountsEnum;
import obvatia.bl.invgen.line.InvoiceLinePLPCAmounts;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.billing.PDInvoiceLineType;
import obvatia.dal.customer.PDStandardDeliveryLine;
import obvatia.dto.invgen.InvoiceParametersForGlobalUseDTO;
import obvatia.dto.invgen.InvoiceParametersForPeriodicalInvoiceDTO;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * The data that an invoice run shares between its customers (statuses, invoice line types, the
 * invoices created) and the state of the customer being invoiced (what it took in, its skip
 * flags, its special charges).
 */
@Service
@Scope("prototype")
public class InvoiceEntities {

	/**
	 * The cache and the two data-access objects are not assigned in this class, and initialize and
	 * getStandardDeliveryLines dereference them.
	 */
	private AppServerCache appServerCache;
	/**
	 * The session current when the bean is created, not the one current when initialize is called.
	 */
	private Session session = ServerSessionMgr.getCurrentSession();
	private PDInvoiceLineType pdInvoiceLineType;
	private PDStandardDeliveryLine pdStandardDeliveryLine;

	/**
	 * Final and never cleared here, so the invoices created accumulate over every run that uses
	 * this instance.
	 */
	private final ArrayList<InvoiceHeader> invoiceCreated = new ArrayList<>();
	private final ProcessedCustomerCollections processedInvoiceEntities = new ProcessedCustomerCollections();
	/**
	 * Each status map goes from a status code to a Status made from its ID, and initialize
	 * replaces each map as a whole.
	 */
	private Map<String, Status> statusInvoice = new HashMap<>();
	private Map<String, Status> statusPackingNote = new HashMap<>();
	private Map<String, Status> statusWeighingTicket = new HashMap<>();
	/**
	 * Keyed by the type's ID cast to int, so lookups must use the int form of the ID.
	 */
	private final Map<Integer, InvoiceLineType> invoiceLineTypes = new HashMap<>();
	private Language plantLanguage;
	/**
	 * Stays -1 until initialize sees periodical parameters with a frequency. initialize never
	 * resets it or directInvoiceAllServices, so values from an earlier periodical run stay set.
	 */
	private long directInvoiceFrequency = -1;
	private boolean directInvoiceAllServices;
	private boolean generateFromProcess;
	/**
	 * Built on the first getStandardDeliveryLines call and set to null by initialize, so each run
	 * loads it at most once.
	 */
	private Map<Long, List<StandardDeliveryLine>> standardDeliveryLinesPerPLPC;

	// state of the current customer
	private Date endDate;
	/**
	 * Unlike the other flags here, not cleared by resetInvoiceEntitiesForCustomer, so it keeps its
	 * value into the next customer until set again.
	 */
	private boolean fromInAdvToInArrear;
	private boolean garmentRentStop;
	private boolean otherGenerateInvoiceForThisWeek;
	private ArrayList<CustomerActivities> customerActivities;
	/**
	 * Set to null by both reset methods.
	 */
	private Map<Long, Double> invLineTypeCustSpecCharges;
	/**
	 * The three billing-day maps are filled through their getters and emptied at every customer
	 * reset.
	 */
	private final Map<Long, Boolean> bm4PlpcBillingDay = new HashMap<>();
	private final Map<Long, Boolean> bm4PlpcBillingDayForSales = new HashMap<>();
	private final Map<Long, Boolean> oneTimeOrderPLPCBillingDay = new HashMap<>();
	/**
	 * Keyed by customer ID; getCustSpecChargeAmounts creates entries on demand, and each customer
	 * reset drops them.
	 */
	private final Map<Long, Map<SpecialCharge, Double>> custSpecChargeAmounts = new HashMap<>();
	/**
	 * Neither reset method clears the six skip flags, so each keeps its value from customer to
	 * customer until set again.
	 */
	private boolean skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES;
	private boolean skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm;
	private boolean skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Linen;
	private boolean skipRepairLinesAccordingTo_DIRECTINVHANDLINGCHARGES;
	private boolean skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES;
	private boolean skipLossCreditLinesAccordingTo_DIRECTINVHANDLINGCHARGES;

	/** Reads the run's shared data: statuses, invoice line types, the plant's language. */
	public void initialize(InvoiceSettingAndModulesReader settings, InvoiceParametersForGlobalUseDTO param) throws ServerArchipelException {
		// Each type code selects one group of the cache's status table; a missing group gives an
		// empty map.
		statusInvoice = loadStatuses("IN");
		statusPackingNote = loadStatuses("PN");
		statusWeighingTicket = loadStatuses("WN");
		// Cleared before filling, so only the types returned by this call remain.
		invoiceLineTypes.clear();
		for (InvoiceLineType type : pdInvoiceLineType.getCollection(null)) {
			invoiceLineTypes.put((int) type.getID(), type);
		}
		// The language of the current business unit's plant wins, and the session's own language
		// is the fallback when the plant or its language is missing.
		if (session != null && session.getCurrentBusinessUnit() != null && session.getCurrentBusinessUnit().getPlant() != null) {
			plantLanguage = session.getCurrentBusinessUnit().getPlant().getLanguage();
		}
		if (plantLanguage == null && session != null) {
			plantLanguage = session.getCurrentLanguage();
		}
		// True when the run comes from the invoice job or when the parameters ask for generation
		// from a process.
		generateFromProcess = param.isRunFromInvoiceJob() || param.isGenerateFromProcess();
		// Only periodical parameters carry the direct-invoice settings.
		if (param instanceof InvoiceParametersForPeriodicalInvoiceDTO periodical) {
			directInvoiceAllServices = periodical.isDirectInvoiceAllServices();
			if (periodical.getInvoiceFrequency() != null) {
				directInvoiceFrequency = periodical.getInvoiceFrequency().getID();
			}
		}
		// Dropped so that the first lookup of this run reloads the standard delivery lines.
		standardDeliveryLinesPerPLPC = null;
	}

	private Map<String, Status> loadStatuses(String type) {
		Map<String, Status> result = new HashMap<>();
		// A null status table and an absent type both give an empty map, never null.
		Map<String, Long> ids = appServerCache.getStatusesHT() != null ? appServerCache.getStatusesHT().get(type) : null;
		if (ids != null) {
			ids.forEach((code, id) -> result.put(code, new Status(id)));
		}
		return result;
	}

	/** Clears the state of the previous customer. */
	public void resetInvoiceEntitiesForCustomer() {
		// Leaves fromInAdvToInArrear, the skip flags and all run-wide data untouched.
		processedInvoiceEntities.clear();
		endDate = null;
		garmentRentStop = false;
		otherGenerateInvoiceForThisWeek = false;
		customerActivities = null;
		invLineTypeCustSpecCharges = null;
		bm4PlpcBillingDay.clear();
		bm4PlpcBillingDayForSales.clear();
		oneTimeOrderPLPCBillingDay.clear();
		custSpecChargeAmounts.clear();
	}

	/** Clears what belongs to the previous product list line. */
	public void resetInvoiceEntitiesFor_PLPC() {
		// Only the per-line charges map is cleared; the rest of the customer's state stays.
		invLineTypeCustSpecCharges = null;
	}

	/** The delivered, replaced, COG and free quantities of the line's product on the charged notes. */
	public InvoiceLinePLPCAmounts getCalculatedAmountsPerPLPC(AbstractCustomerInvoiceGenerator<?> custInvGen, List<PackingNote> deliveryNotes,
			ProductListPerCustomer plpc) {
		InvoiceLinePLPCAmounts amounts = new InvoiceLinePLPCAmounts();
		if (deliveryNotes != null) {
			for (PackingNote pn : deliveryNotes) {
				// A note without lines, or delivered on a day when the product list line is not
				// active, adds nothing at all.
				if (pn.getAllPackingNoteLines() == null || !plpc.isActive(pn.getDeliveryDate())) {
					continue;
				}
				for (Object o : pn.getAllPackingNoteLines()) {
					PackingNoteLine pnl = (PackingNoteLine) o;
					if (!matches(plpc, pnl)) {
						continue;
					}
					// Every matching delivered quantity counts here, whether the note is charged
					// or free.
					amounts.add(InvoiceLineAmountsEnum.DELIVEREDAMOUNTINCLUDINGNOCHARGE, pnl.getDeliveredAmount());
					// A note with a free-of-charge reason stops here, so it adds only to the total
					// above. Example: 10 delivered on a charged note and 4 on a free note give 14
					// above and 10 in DELIVEREDAMOUNT.
					if (pn.getFreeOfChargeReason() != null) {
						continue;
					}
					amounts.add(InvoiceLineAmountsEnum.DELIVEREDAMOUNT, pnl.getDeliveredAmount());
					amounts.add(InvoiceLineAmountsEnum.DELIVEREDAMOUNTCOG, pnl.getDeliveredCogQty());
					amounts.add(InvoiceLineAmountsEnum.AUTOREPLACEAMOUNT, pnl.getAutoReplacementQty());
					amounts.add(InvoiceLineAmountsEnum.REPLACEAMOUNT, pnl.getReplacementQty());
					amounts.add(InvoiceLineAmountsEnum.AMOUNTTOMINUS, pnl.getQtyFreeCleanChange());
				}
			}
		}
		// Called once after all notes, also when the note list is null, so callers always get a
		// completed object.
		amounts.complete();
		return amounts;
	}

	/** Same product (or its substitute), size ("*": any) and finishing method. */
	private static boolean matches(ProductListPerCustomer plpc, PackingNoteLine pnl) {
		// The note line's substitute product also counts as the same product.
		boolean product = plpc.getProduct().getID() == pnl.getProduct().getID() || plpc.getProduct().getID() == pnl.getSubstituteProductID();
		// The size code "*" on the product list line matches any size; otherwise the line's size
		// or its substitute size must have the same ID.
		boolean size = "*".equals(plpc.getSizeDefinition().getCode()) || plpc.getSizeDefinition().getID() == pnl.getSizeDefinition().getID()
				|| plpc.getSizeDefinition().getID() == pnl.getSubstituteSizeID();
		// The finishing method must match exactly, with no substitute or wildcard.
		return product && size && plpc.getFinishingMethod().getID() == pnl.getFinishingMethod().getID();
	}

	/** The customer's special charges. */
	public List<SpecialCharge> getSpecialCharges(AbstractCustomerInvoiceGenerator<?> custInvGen, InvoiceHeader invoiceHeader,
			ProductListPerCustomer plpc) {
		// Builds a new list on each call, which is empty when the header has no customer or the
		// customer has no charges. The header itself must not be null.
		List<SpecialCharge> result = new ArrayList<>();
		Customer customer = invoiceHeader.getCustomer();
		if (customer != null && customer.getAllSpecialCharges() != null) {
			for (Object o : customer.getAllSpecialCharges()) {
				result.add((SpecialCharge) o);
			}
		}
		return result;
	}

	/** The amounts charged so far per special charge for the customer. */
	public Map<SpecialCharge, Double> getCustSpecChargeAmounts(Customer customer) {
		// Creates and keeps an empty map the first time a customer is asked for, so the caller's
		// changes to the returned map persist until the next customer reset.
		return custSpecChargeAmounts.computeIfAbsent(customer.getID(), id -> new HashMap<>());
	}

	/** The standard delivery lines of the product list line. */
	public ArrayList<StandardDeliveryLine> getStandardDeliveryLines(AbstractCustomerInvoiceGenerator<?> custInvGen, InvoiceHeader invoiceHeader,
			ProductListPerCustomer plpc) throws ServerArchipelException {
		// The first call loads every standard delivery line and groups them by product list line
		// ID, leaving out lines that have no product list line.
		if (standardDeliveryLinesPerPLPC == null) {
			standardDeliveryLinesPerPLPC = new HashMap<>();
			for (StandardDeliveryLine sdl : pdStandardDeliveryLine.getCollection(null)) {
				if (sdl.getProductListPerCustomer() != null) {
					standardDeliveryLinesPerPLPC.computeIfAbsent(sdl.getProductListPerCustomer().getID(), id -> new ArrayList<>()).add(sdl);
				}
			}
		}
		// Returns a fresh copy, so changing it does not touch the cache; an unknown line ID gives
		// an empty list.
		return new ArrayList<>(standardDeliveryLinesPerPLPC.getOrDefault(plpc.getID(), List.of()));
	}

	public ArrayList<InvoiceHeader> getInvoiceCreated() {
		// The live list, not a copy; the generator's addInvoiceGenerated adds to it, and its run
		// returns it.
		return invoiceCreated;
	}

	public ProcessedCustomerCollections getProcessedInvoiceEntities() {
		return processedInvoiceEntities;
	}

	public Map<String, Status> getStatusInvoice() {
		return statusInvoice;
	}

	public Map<String, Status> getStatusPackingNote() {
		return statusPackingNote;
	}

	public Map<String, Status> getStatusWeighingTicket() {
		return statusWeighingTicket;
	}

	/** The invoice line types by their ID; a type absent here is not generated. */
	public Map<Integer, InvoiceLineType> getInvoiceLineTypes() {
		return invoiceLineTypes;
	}

	public Language getPlantLanguage() {
		return plantLanguage;
	}

	public long getDirectInvoiceFrequency() {
		// -1 when no periodical parameters with a frequency have been seen.
		return directInvoiceFrequency;
	}

	public boolean isDirectInvoiceAllServices() {
		return directInvoiceAllServices;
	}

	public boolean isGenerateFromProcess() {
		return generateFromProcess;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public boolean isFromInAdvToInArrear() {
		return fromInAdvToInArrear;
	}

	public void setFromInAdvToInArrear(boolean fromInAdvToInArrear) {
		this.fromInAdvToInArrear = fromInAdvToInArrear;
	}

	public boolean isGarmentRentStop() {
		return garmentRentStop;
	}

	public void setGarmentRentStop(boolean garmentRentStop) {
		this.garmentRentStop = garmentRentStop;
	}

	public boolean isOtherGenerateInvoiceForThisWeek() {
		return otherGenerateInvoiceForThisWeek;
	}

	public void setOtherGenerateInvoiceForThisWeek(boolean otherGenerateInvoiceForThisWeek) {
		this.otherGenerateInvoiceForThisWeek = otherGenerateInvoiceForThisWeek;
	}

	public ArrayList<CustomerActivities> getCustomerActivities() {
		// Null after each customer reset until it is set again.
		return customerActivities;
	}

	public void setCustomerActivities(ArrayList<CustomerActivities> customerActivities) {
		this.customerActivities = customerActivities;
	}

	public Map<Long, Double> getInvLineTypeCustSpecCharges() {
		return invLineTypeCustSpecCharges;
	}

	public void setInvLineTypeCustSpecCharges(Map<Long, Double> invLineTypeCustSpecCharges) {
		this.invLineTypeCustSpecCharges = invLineTypeCustSpecCharges;
	}

	public Map<Long, Boolean> getBm4PlpcBillingDay() {
		// Returns the live map, so callers fill it directly and the customer reset empties it.
		return bm4PlpcBillingDay;
	}

	public Map<Long, Boolean> getBm4PlpcBillingDayForSales() {
		return bm4PlpcBillingDayForSales;
	}

	public Map<Long, Boolean> getOneTimeOrderPLPCBillingDay() {
		return oneTimeOrderPLPCBillingDay;
	}

	public boolean isSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES() {
		return skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES;
	}

	public void setSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES(boolean skip) {
		this.skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES = skip;
	}

	public boolean isSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm() {
		return skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm;
	}

	public void setSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm(boolean skip) {
		this.skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm = skip;
	}

	public boolean isSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Linen() {
		return skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Linen;
	}

	public void setSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Linen(boolean skip) {
		this.skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Linen = skip;
	}

	public boolean isSkipRepairLinesAccordingTo_DIRECTINVHANDLINGCHARGES() {
		return skipRepairLinesAccordingTo_DIRECTINVHANDLINGCHARGES;
	}

	public void setSkipRepairLinesAccordingTo_DIRECTINVHANDLINGCHARGES(boolean skip) {
		this.skipRepairLinesAccordingTo_DIRECTINVHANDLINGCHARGES = skip;
	}

	public boolean isSkipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES() {
		return skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES;
	}

	public void setSkipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES(boolean skip) {
		this.skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES = skip;
	}

	public boolean isSkipLossCreditLinesAccordingTo_DIRECTINVHANDLINGCHARGES() {
		return skipLossCreditLinesAccordingTo_DIRECTINVHANDLINGCHARGES;
	}

	public void setSkipLossCreditLinesAccordingTo_DIRECTINVHANDLINGCHARGES(boolean skip) {
		this.skipLossCreditLinesAccordingTo_DIRECTINVHANDLINGCHARGES = skip;
	}
}
