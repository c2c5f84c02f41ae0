/*
 * Collects everything one customer's invoice has consumed, such as notes, tickets, history rows
 * and wearer inventories, so the caller can mark them as invoiced once the header has been saved.
 * Each getter returns the live list held in a final field. Generators add to it directly, and
 * clear empties the same lists between customers instead of replacing them. Most lists hold typed
 * business objects. The Object lists take raw rows, and the two sales history lists are replaced
 * as a whole through setters and may be null.
 */
package obvatia.bl.invgen.cust;

import obvatia.bl.billing.MiscellaneousCharge;
import obvatia.bl.billing.NotChargedInvoiceLine;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.WeighingTicket;
import obvatia.bl.garment.GarmentSalesHistory;
import obvatia.bl.garment.SQLease;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.scan.EmblemHistory;
import obvatia.bl.scan.IssueHistory;
import obvatia.bl.scan.OutOfCirculationHistory;
import obvatia.bl.scan.RepairHistory;

import java.util.ArrayList;
import java.util.List;

/**
 * What one customer's invoice has taken in (notes, tickets, history lines, inventories ...), marked
 * invoiced against the saved header once it exists.
 */
public class ProcessedCustomerCollections {

	/**
	 * Final fields hold the same list objects for the instance's whole life, so a reference kept
	 * by a caller still sees later additions and clear.
	 */
	private final ArrayList<PackingNote> processedDeliveryNotes = new ArrayList<>();
	/**
	 * Soil and clean weighing tickets are kept apart even though they share a type.
	 */
	private final ArrayList<WeighingTicket> processedSoilTickets = new ArrayList<>();
	private final ArrayList<WeighingTicket> processedCleanTickets = new ArrayList<>();
	/**
	 * Sales history, miscellaneous charge and issue history rows that went onto the invoice.
	 */
	private final ArrayList<GarmentSalesHistory> salesHistoryLines = new ArrayList<>();
	private final ArrayList<MiscellaneousCharge> miscLines = new ArrayList<>();
	private final ArrayList<IssueHistory> issueHistories = new ArrayList<>();
	/**
	 * Issue histories are split by the charge they fed; one history can be in more than one of the
	 * three lists.
	 */
	private final ArrayList<IssueHistory> issueHistoriesForSpecialSizeCharge = new ArrayList<>();
	private final ArrayList<IssueHistory> issueHistoriesForExchangeCharge = new ArrayList<>();
	private final ArrayList<EmblemHistory> emblemHistories = new ArrayList<>();
	/**
	 * Out-of-circulation rows are split into restocking and remaining value lines by the charge
	 * that used them.
	 */
	private final ArrayList<OutOfCirculationHistory> restockingLines = new ArrayList<>();
	private final ArrayList<OutOfCirculationHistory> remainingValueLines = new ArrayList<>();
	private final ArrayList<SQLease> sqLeaseItemsLines = new ArrayList<>();
	private final ArrayList<RepairHistory> repairLines = new ArrayList<>();
	/**
	 * Work orders invoiced as sales or credit notes.
	 */
	private final ArrayList<WorkOrder> salesAndCreditNotesInvoiced = new ArrayList<>();
	/**
	 * Wearer inventories are split by the calculation that consumed them: plain, delivered
	 * quantity, and the loss variants.
	 */
	private final ArrayList<WearerInventory> processedWearerInventories = new ArrayList<>();
	private final ArrayList<WearerInventory> processedWearerInventoriesForDeliveredQty = new ArrayList<>();
	private final ArrayList<WearerInventory> processedLossWearerInventories = new ArrayList<>();
	private final ArrayList<WearerInventory> processedLossWearerInventoriesR = new ArrayList<>();
	private final ArrayList<WearerInventory> processedLossWearerInventoriesBasedOnMax = new ArrayList<>();
	private final ArrayList<WearerInventory> processedLossDecreaseWearerInventories = new ArrayList<>();
	/**
	 * Lines that were considered but not charged.
	 */
	private final ArrayList<NotChargedInvoiceLine> notChargedInvoiceLineCollection = new ArrayList<>();
	/**
	 * Typed as Object so raw result rows, such as the Object[] rows that addPoolLossLines appends,
	 * can be stored without conversion.
	 */
	private final ArrayList<Object> processedUniqueItemMBYO = new ArrayList<>();
	private final ArrayList<Object> processedNonUniqueItemMBYO = new ArrayList<>();
	private final ArrayList<Object> processedNonGarmentItemMBYO = new ArrayList<>();
	/**
	 * Receive whatever rows the loss generators pass as their processed list.
	 */
	private final ArrayList<Object> uiLossCredit = new ArrayList<>();
	private final ArrayList<Object> uiLossForPool = new ArrayList<>();
	/**
	 * Not final and not created here: null until a setter is called, and set back to null by
	 * clear.
	 */
	private List<GarmentSalesHistory> gshForSalesOrderLinesInvoiced;
	private List<GarmentSalesHistory> gshForSalesOrderLineEmblemsInvoiced;

	/**
	 * Returns the field itself, not a copy, so callers add to it directly.
	 */
	public ArrayList<PackingNote> getProcessedDeliveryNotes() {
		return processedDeliveryNotes;
	}

	public ArrayList<WeighingTicket> getProcessedSoilTickets() {
		return processedSoilTickets;
	}

	public ArrayList<WeighingTicket> getProcessedCleanTickets() {
		return processedCleanTickets;
	}

	public ArrayList<GarmentSalesHistory> getSalesHistoryLines() {
		return salesHistoryLines;
	}

	public ArrayList<MiscellaneousCharge> getMiscLines() {
		return miscLines;
	}

	public ArrayList<IssueHistory> getIssueHistories() {
		return issueHistories;
	}

	public ArrayList<IssueHistory> getIssueHistoriesForSpecialSizeCharge() {
		return issueHistoriesForSpecialSizeCharge;
	}

	public ArrayList<IssueHistory> getIssueHistoriesForExchangeCharge() {
		return issueHistoriesForExchangeCharge;
	}

	public ArrayList<EmblemHistory> getEmblemHistories() {
		return emblemHistories;
	}

	public ArrayList<OutOfCirculationHistory> getRestockingLines() {
		return restockingLines;
	}

	public ArrayList<OutOfCirculationHistory> getRemainingValueLines() {
		return remainingValueLines;
	}

	public ArrayList<SQLease> getSqLeaseItemsLines() {
		return sqLeaseItemsLines;
	}

	public ArrayList<RepairHistory> getRepairLines() {
		return repairLines;
	}

	public ArrayList<WorkOrder> getSalesAndCreditNotesInvoiced() {
		return salesAndCreditNotesInvoiced;
	}

	public ArrayList<WearerInventory> getProcessedWearerInventories() {
		return processedWearerInventories;
	}

	public ArrayList<WearerInventory> getProcessedWearerInventoriesForDeliveredQty() {
		return processedWearerInventoriesForDeliveredQty;
	}

	public ArrayList<WearerInventory> getProcessedLossWearerInventories() {
		return processedLossWearerInventories;
	}

	public ArrayList<WearerInventory> getProcessedLossWearerInventoriesR() {
		return processedLossWearerInventoriesR;
	}

	public ArrayList<WearerInventory> getProcessedLossWearerInventoriesBasedOnMax() {
		return processedLossWearerInventoriesBasedOnMax;
	}

	public ArrayList<WearerInventory> getProcessedLossDecreaseWearerInventories() {
		return processedLossDecreaseWearerInventories;
	}

	public ArrayList<NotChargedInvoiceLine> getNotChargedInvoiceLineCollection() {
		return notChargedInvoiceLineCollection;
	}

	public ArrayList<Object> getProcessedUniqueItemMBYO() {
		return processedUniqueItemMBYO;
	}

	public ArrayList<Object> getProcessedNonUniqueItemMBYO() {
		return processedNonUniqueItemMBYO;
	}

	public ArrayList<Object> getProcessedNonGarmentItemMBYO() {
		return processedNonGarmentItemMBYO;
	}

	public ArrayList<Object> getUiLossCredit() {
		return uiLossCredit;
	}

	public ArrayList<Object> getUiLossForPool() {
		return uiLossForPool;
	}

	/**
	 * May be null when no setter has been called since the last clear.
	 */
	public List<GarmentSalesHistory> getGshForSalesOrderLinesInvoiced() {
		return gshForSalesOrderLinesInvoiced;
	}

	/**
	 * Stores the given list as is; later changes to it by the caller show through here.
	 */
	public void setGshForSalesOrderLinesInvoiced(List<GarmentSalesHistory> gshForSalesOrderLinesInvoiced) {
		this.gshForSalesOrderLinesInvoiced = gshForSalesOrderLinesInvoiced;
	}

	/**
	 * May be null, like the other sales history list.
	 */
	public List<GarmentSalesHistory> getGshForSalesOrderLineEmblemsInvoiced() {
		return gshForSalesOrderLineEmblemsInvoiced;
	}

	/**
	 * Replaces any earlier list instead of merging into it.
	 */
	public void setGshForSalesOrderLineEmblemsInvoiced(List<GarmentSalesHistory> gshForSalesOrderLineEmblemsInvoiced) {
		this.gshForSalesOrderLineEmblemsInvoiced = gshForSalesOrderLineEmblemsInvoiced;
	}

	/** Empties every collection, for the next customer. */
	public void clear() {
		processedDeliveryNotes.clear();
		processedSoilTickets.clear();
		processedCleanTickets.clear();
		salesHistoryLines.clear();
		miscLines.clear();
		issueHistories.clear();
		issueHistoriesForSpecialSizeCharge.clear();
		issueHistoriesForExchangeCharge.clear();
		emblemHistories.clear();
		restockingLines.clear();
		remainingValueLines.clear();
		sqLeaseItemsLines.clear();
		repairLines.clear();
		salesAndCreditNotesInvoiced.clear();
		processedWearerInventories.clear();
		processedWearerInventoriesForDeliveredQty.clear();
		processedLossWearerInventories.clear();
		processedLossWearerInventoriesR.clear();
		processedLossWearerInventoriesBasedOnMax.clear();
		processedLossDecreaseWearerInventories.clear();
		notChargedInvoiceLineCollection.clear();
		processedUniqueItemMBYO.clear();
		processedNonUniqueItemMBYO.clear();
		processedNonGarmentItemMBYO.clear();
		uiLossCredit.clear();
		uiLossForPool.clear();
		// Set to null rather than emptied, because these lists belong to whoever passed them in.
		gshForSalesOrderLinesInvoiced = null;
		gshForSalesOrderLineEmblemsInvoiced = null;
	}
}
