/*
 * Turns a customer's product list entries into invoice lines, one entry at a time, for the invoice
 * line type this generator handles. The public doGenerateDirectLines(InvoiceHeader) stops early if
 * that line type is not set up, loads the product list once, and fills invoice-wide state through
 * initializeMainData. It then handles every entry whose size code is not "*", then every "*"
 * entry, then any dummy entries. Each entry goes through createDetailsAndGenerateDirectLines,
 * which loads per-entry price, discount, charges and delivered amounts into protected fields.
 * Subclasses read those shared fields in their abstract per-entry doGenerateDirectLines.
 */
package obvatia.bl.invgen.line;

import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.InvoiceParametersForCustomerDTO;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.bl.plant.BusinessUnit;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractInvoiceLineGenerator_PLPCbased extends AbstractInvoiceLineGenerator {

	/**
	 * Maps each generator kind to its display label, which getName returns.
	 */
	public enum InvoiceLineGenerator {
		AUTOREPLACE("AutoReplace"), BUDGET_PROTECTION("Budget Protection"), EASY_CARE("Easy Care"), LOSS_CHARGE_GARMENTS("Loss Charge Garments"), LOSS_REPLACEMENT("Loss Replacement"), MERCHANDISE_BUYOUT_CHARGE_GARMENTS("Merchandise Buyout Charge Garments"), MERCHANDISE_BUYOUT_CHARGE_NON_GARMENTS("Merchandise Buyout Charge Non Garments"), OVERUSE("Overuse"), RENT("Rent"), RENT_BM6("Rent for Service Items"), RENT_EMBLEM("Rent Emblem"), RENT_PERIODICAL("Rent Periodical"), RENTAL_CHARGE_FOR_LOST_GARMENTS(
		"Rental Charge for Lost Garments"), REPLACE("Replace"), SALES("Sales"), SERVICE("Service"), UNDERUSE("Underuse"), WASH("Wash"), WASH_PERIODICAL("Wash Periodical");

		private String name;
		
		private InvoiceLineGenerator(final String name){
			this.name = name;
		}

		public String getName(){
			return name;
		}
	}
	
	/**
	 * Loaded lazily in doGenerateDirectLines only while null, so a list already assigned here is
	 * kept and reused across invoices.
	 */
	protected ArrayList<ProductListPerCustomer> plpcs;
	protected ArrayList<WearerInventory> wearerInventoriesCopyForWash;
    protected ArrayList<StandardDeliveryLine> standardDeliveryLines;
    protected List<PackingNote> deliveryNotes;
    protected List<PackingNote> deliveryNotesWihoutLines;

    /**
     * Filled per entry from the calculated amounts; the scalar amount fields below are copied from
     * it only when it is non-empty, and otherwise keep the previous entry's values.
     */
    protected Map<InvoiceLineAmountsEnum, Double> deliveredAmounts;
    protected HashMap<SpecialCharge, Double> custSpecChargeAmounts;
    protected List<SpecialCharge> specialCharges;
    protected double deliveredAmount;
    protected double autoReplaceAmount;
    protected double deliveredAmountCOG, amountToMinus, replaceAmount, deliveredAmountIncludingNoCharge, deliveredQtyPerInventory;
    protected Customer customer;
    protected double price;
    protected double discount;

    /**
     * bExtend is reset to true for each entry, and firstLineExtend is reset to true once per
     * invoice in initializeMainData.
     */
    protected boolean bExtend;
    protected boolean firstLineExtend;
    
    protected String delSchemeCode = ""; 
    protected TaxGroup taxGroup;
    protected Date startDayOfWeek;
    protected Date endDayOfWeek;
    protected boolean isDeliveredQtyPerInventory;
    
    protected int invoiceInsuranceMethod;
    protected int bm2TemporaryStopRentSetting;
    protected boolean hasImageCare;

	protected AbstractInvoiceLineGenerator_PLPCbased(int invoiceLineType, int invoiceLineSubType) {
		super(invoiceLineType, invoiceLineSubType);
	}

	@Override
	public void doGenerateDirectLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// Returns without generating anything when the customer setup does not define this
		// generator's invoice line type.
		if (!isLineDefined()) {
			return;
		}
		custInvGen.writeDebugMessage(2, "Generate lines : " + getInvoiceLineGeneratorName());
		if (plpcs == null) {
			// Unchecked cast, so the collection returned for this key must be an ArrayList or a
			// ClassCastException follows.
			plpcs = (ArrayList<ProductListPerCustomer>) custInvGen.getInitialCollection(CustomerCollection.PLPC);
		}
		initializeMainData(invoiceHeader);
		// Process productListPerCustomers different then dummy and percentage (So standard productListPerCustomers)
		for (ProductListPerCustomer plpc: plpcs){
			if (!"*".equals(plpc.getSizeDefinition().getCode())) {
				createDetailsAndGenerateDirectLines(invoiceHeader, plpc);
			}
		}
		// Process productListPerCustomers percentage
		for (ProductListPerCustomer plpc: plpcs){
			if ("*".equals(plpc.getSizeDefinition().getCode())) {
				createDetailsAndGenerateDirectLines(invoiceHeader, plpc);
			}
		}

		// Special DummyProductListPerCustomer-lines
		List<ProductListPerCustomer> dummyPLPCs = getDummyPLPCList(invoiceHeader);
		// Both a null and an empty result skip the dummy pass.
		if (dummyPLPCs != null && !dummyPLPCs.isEmpty()) {
			custInvGen.writeDebugMessage(3, "Process  remaining delivery note lines and products which are not in PLPC");
			for (ProductListPerCustomer dummyPLPC: dummyPLPCs){
				createDetailsAndGenerateDirectLines(invoiceHeader, dummyPLPC);
			}
		}
		custInvGen.writeDebugMessage(2, "End lines : " + getInvoiceLineGeneratorName() + "\n \n");
	}

	protected boolean isLineDefined() throws ServerArchipelException {
		return custInvGen.isInvoiceLineTypeDefined(invoiceLineType);
	}

	/**
	 * Base hook that supplies no dummy entries, so only subclasses that override it get the third
	 * pass.
	 */
	protected List<ProductListPerCustomer> getDummyPLPCList(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		return new ArrayList<ProductListPerCustomer>();
	}

	/**
	 * Entity reset must come before initializePLPCData, so state collected for the previous entry
	 * does not carry into this one's amounts and charges.
	 */
	public void createDetailsAndGenerateDirectLines(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc) throws ServerArchipelException {
		loggingPLPCDetails(plpc);
		invoiceEntities.resetInvoiceEntitiesFor_PLPC();
		initializePLPCData(plpc, invoiceHeader);
		doGenerateDirectLines(plpc, invoiceHeader);
	}
	
	/**
	 * Hook that always reports success here; subclasses can override it.
	 */
	protected boolean initializePeriodicalMainData(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		return true;
	}

	protected abstract String getInvoiceLineGeneratorName();

	/**
	 * Must run before any per-entry processing, because initializePLPCData and the subclasses read
	 * deliveryNotes, customer and the settings cached here.
	 */
	protected void initializeMainData(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		deliveryNotes = (List<PackingNote>) custInvGen.getInitialCollection(CustomerCollection.DELIVERYNOTE); 
		customer = invoiceHeader.getCustomer();
		firstLineExtend = true;
		delSchemeCode = "";
		// Week bounds are derived from the invoice date, not from today.
		startDayOfWeek = ABSDateUtils.getDateFirstDayOfWeek(invoiceHeader.getInvoiceDate());
		endDayOfWeek = ABSDateUtils.getDateLastDayOfWeek(invoiceHeader.getInvoiceDate());
		custSpecChargeAmounts = (HashMap<SpecialCharge, Double>) invoiceEntities.getCustSpecChargeAmounts(customer);
		
		hasImageCare = settingsAndModules.isModuleImageCare();
		
        invoiceInsuranceMethod = settingsAndModules.getInvoiceInsuranceMethod();
        bm2TemporaryStopRentSetting = settingsAndModules.getBm2TemporaryStopRentSetting();
        
        // Clears any line-type special charges left over from an earlier invoice.
        invoiceEntities.setInvLineTypeCustSpecCharges(null);
	}

	private void initializePLPCData(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		bExtend = true;
		
		price = plpc.getCurrentPriceValue(2);
		discount = plpc.getCurrentDiscountValue(2);

		specialCharges = invoiceEntities.getSpecialCharges(custInvGen, invoiceHeader, plpc);
		standardDeliveryLines = invoiceEntities.getStandardDeliveryLines(custInvGen, invoiceHeader, plpc);
		// Only true when the module is active and the product and entry also match these type,
		// billing method and weekly-change conditions.
		isDeliveredQtyPerInventory = settingsAndModules.isModuleDeliveredQtyPerInventory() && plpc.getProduct().getTypeOfMerchandise() == 2 && plpc.getBillingMethod() == 1 && plpc.isChangesPerWeek();
		// Bean is fetched lazily from the application context the first time it is needed, then
		// reused.
		if (invoiceLineUtilityBean == null) {
			invoiceLineUtilityBean = Main.getBean(InvoiceLineUtilityBean.class);
		}
		
		// Fallback for callers that reach here without initializeMainData having set the customer.
		if (customer == null) {
			customer = invoiceHeader.getCustomer();
		}
		taxGroup = invoiceLineUtilityBean.getTaxGroup(custInvGen, invoiceEntities, customer, 2, plpc.getProduct().getID(), invoiceLineType);
		

		InvoiceLinePLPCAmounts plpcAmounts = invoiceEntities.getCalculatedAmountsPerPLPC(custInvGen, deliveryNotes, plpc);
		deliveredAmounts = plpcAmounts.getCalculatedAmountsPerPLPC();

		if (!deliveredAmounts.isEmpty()) {
			// When the map is non-empty it must contain all seven keys; a missing key unboxes null
			// and throws NullPointerException.
			deliveredAmount = deliveredAmounts.get(InvoiceLineAmountsEnum.DELIVEREDAMOUNT);
			autoReplaceAmount = deliveredAmounts.get(InvoiceLineAmountsEnum.AUTOREPLACEAMOUNT);
			deliveredAmountCOG = deliveredAmounts.get(InvoiceLineAmountsEnum.DELIVEREDAMOUNTCOG);
			amountToMinus = deliveredAmounts.get(InvoiceLineAmountsEnum.AMOUNTTOMINUS);
			replaceAmount = deliveredAmounts.get(InvoiceLineAmountsEnum.REPLACEAMOUNT);
			deliveredAmountIncludingNoCharge = deliveredAmounts.get(InvoiceLineAmountsEnum.DELIVEREDAMOUNTINCLUDINGNOCHARGE);
			deliveredQtyPerInventory = deliveredAmounts.get(InvoiceLineAmountsEnum.DELIVEREDQTYPERINVENTORY);
		}
	}

	/**
	 * Builds a generated line with no product attached, using the given description, code, price
	 * and billed quantity. The discount comes from the field set for the current entry. The
	 * parameter price and custSpecChargeAmounts shadow the fields of the same names.
	 */
	protected InvoiceLineProduct createEmptyPInvoiceLine(String description, InvoiceHeader invoiceHeader, double price, int billedQty, String code, 
			HashMap<SpecialCharge, Double> custSpecChargeAmounts, long processBusinessUnitID) throws ServerArchipelException {
		InvoiceLineProduct invoiceLine = new InvoiceLineProduct();
		invoiceLine.setInvoiceHeader(invoiceHeader);
		invoiceLine.setLineNumber(0);
		InvoiceLineType invLineType = new InvoiceLineType(this.invoiceLineType);
		pdInvoiceLineType.loadInfo(invLineType);
		invoiceLine.setInvoiceLineType(invLineType);
		invoiceLine.setInvoiceLineSubType(0l);
		invoiceLine.setProduct(null);
		invoiceLine.setSizeDefinition(null);
		invoiceLine.setFinishingMethod(null);
		invoiceLine.setWearerEmployment(null);
		invoiceLine.setWeighingCategory(null);
		invoiceLine.setCode(code);
		invoiceLine.setDescription(description);
		// -999.0 is written as the delivered quantity here, just as -999.0 in price is tested
		// below.
		invoiceLine.setDeliveredQty(-999.0);
		invoiceLine.setBilledQty(billedQty);
		invoiceLine.setInventoryQty(0.0);
		invoiceLine.setInvoiceQtyColumn(0L);
		invoiceLine.setAdjustmentBilledQty(0.0);
		invoiceLine.setAdjustmentPrice(0.0);
		invoiceLine.setAdjustmentAmount(0.0);
		invoiceLine.setAdjustmentReason(null);
		invoiceLine.setSubjectToMinimum(invoiceLine.getInvoiceLineType().isIncludeInMinimumCalc());		
		invoiceLine.setBillingMethod(0);
		invoiceLine.setSoilCountMethod(0);
		invoiceLine.setSoilQuantity(0L);
		invoiceLine.setAbusedQuantity(0L);
		invoiceLine.setProductGroup(null);
		invoiceLine.setTurnoverGroup(null);
		invoiceLine.setTaxGroup(null);

		invoiceLine.setExtend(true);
		invoiceLine.setPrice(price);
		invoiceLine.setDiscountPercentage(discount);
		invoiceLine.setGenerated(true);
		
		double notRoundAmount = 0;
		// A price of -999.0 leaves the amount at 0. Otherwise amount = billedQty * price * (100 -
		// discount) / 100, e.g. 3 * 10.0 * (100 - 20) / 100 = 24.0.
		if(invoiceLine.getPrice() != -999.0) {
			notRoundAmount = invoiceLine.getBilledQty() * invoiceLine.getPrice() * (100.0 - invoiceLine.getDiscountPercentage())/100.00;
		}
		// Rounded to the number of decimals the invoice currency allows for amounts.
		invoiceLine.setAmount(ABSNumberUtils.round(notRoundAmount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));

		// Only the ID is set on a new BusinessUnit; nothing else about the unit is loaded.
		invoiceLine.setProcessingBusinessUnit(new BusinessUnit(processBusinessUnitID)); // set dummy business unit
		
		// Uses specialCharges from the current entry, so this must be called after
		// initializePLPCData has run for that entry.
		invoiceLineUtilityBean.addSpecialChargesToInvLine(invoiceLine, specialCharges, custSpecChargeAmounts, custInvGen.getSettingOrModule().isSettlementActive()); 
		
		return invoiceLine;
	}

	protected abstract void doGenerateDirectLines(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader) throws ServerArchipelException;

	/**
	 * Empty default hook; subclasses may override it.
	 */
	protected void createListsAndLinesForAllPLPCs(List<ProductListPerCustomer> plpcLines, InvoiceEntities invoiceEntities, InvoiceHeader invoiceHeader, InvoiceParametersForCustomerDTO invoiceParametersForCustomerDTO, ArrayList<?> deliveryNotes)
			throws ServerArchipelException {
	}
	
	/**
	 * Gives 0.0 unless the customer's general settings enable residual-value charging for
	 * non-garments. Needs customer to be non-null.
	 */
	protected double retrieveChargeReplacementBasedRVPrice(ProductListPerCustomer plpc) {
		if (!customer.getCustomerGeneral().isNonGarmentChargeResidualValue()) {
			return 0.0;
		}
		return plpc.getCurrentPriceValue(3);
	}
	
	/**
	 * Overwritten by initializeMainData, so setting this only affects code that runs without that
	 * method, or before it.
	 */
	public void setHasImageCare(boolean hasImageCare) {
		this.hasImageCare = hasImageCare;
	}
	
	/**
	 * Also overwritten by initializeMainData from the invoice header's customer.
	 */
	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	/**
	 * Also replaced by the settings value when initializeMainData runs.
	 */
	public void setInvoiceInsuranceMethod(int invoiceInsuranceMethod) {
		this.invoiceInsuranceMethod = invoiceInsuranceMethod;
	}

}
