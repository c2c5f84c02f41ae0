package obvatia.rest.client.dtos;

/**
 * The Class RestModulesDTO, holds the modules included on REST.
 */
public class RestModulesDTO {

	/**
	 * Every flag is a primitive boolean, so a module that is never set reads as false, and a
	 * missing value cannot be told apart from a disabled one.
	 */
	private boolean restCustomerModule;
	private boolean restRouteModule;
	private boolean restWearerModule;
	private boolean restFlagGarmentModule;
	private boolean restSystemUserModule;
	private boolean restPurchaseOrderModule;
	private boolean restSalesNoteModule;
	private boolean restProductListsPerCustomer;
	private boolean restAbssoluteStructures;
	private boolean restCreditCardPortalModule;
	private boolean restFullPaymentOnDeliveryModule;
	private boolean restContactModule;
	private boolean restSurveyModule;
	private boolean restNonBusinessDayModule;
	private boolean restPriceListsModule;
	private boolean restCustomerSpecialChargeModule;
	private boolean restFlexFieldsModule;
	private boolean restPrintReportModule;
	/**
	 * This field and the other "is"-prefixed ones keep that prefix in the field name only. Their
	 * accessors drop it, so bean-style tools see the properties as UNFCustomModule,
	 * inwatecCleanPacking, restRouteControlDocumentsModule and restContractModule.
	 */
	private boolean isUNFCustomModule;
	private boolean isInwatecCleanPacking;
	/**
	 * This flag is exposed as restRouteControlDocumentsModule through
	 * isRestRouteControlDocumentsModule and setRestRouteControlDocumentsModule. A serializer that
	 * reads fields directly instead of accessors would use the "is"-prefixed name.
	 */
	private boolean isRestRouteControlDocumentsModule;
	private boolean restPackingNote;
	private boolean restDeliveryVariation;
	/**
	 * This is exposed as restContractModule through its accessors. Renaming the field alone does
	 * not change the property name seen through getters and setters.
	 */
	private boolean isRestContractModule;

	/**
	 * Checks if is rest route module.
	 *
	 * @return true, if is rest route module
	 */
	public boolean isRestRouteModule() {
		return restRouteModule;
	}

	/**
	 * Sets the rest route module.
	 *
	 * @param hasRestRouteModule the new rest route module
	 */
	public void setRestRouteModule(boolean hasRestRouteModule) {
		this.restRouteModule = hasRestRouteModule;
	}

	/**
	 * Checks if is rest customer module.
	 *
	 * @return true, if is rest customer module
	 */
	public boolean isRestCustomerModule() {
		return restCustomerModule;
	}

	/**
	 * Sets the rest customer module.
	 *
	 * @param restCustomerModule the new rest customer module
	 */
	public void setRestCustomerModule(boolean restCustomerModule) {
		this.restCustomerModule = restCustomerModule;
	}

	/**
	 * Checks if is rest wearer module.
	 *
	 * @return true, if is rest wearer module
	 */
	public boolean isRestWearerModule() {
		return restWearerModule;
	}

	/**
	 * Sets the rest wearer module.
	 *
	 * @param restWearerModules the new rest wearer module
	 */
	public void setRestWearerModule(boolean restWearerModules) {
		this.restWearerModule = restWearerModules;
	}

	/**
	 * Checks if is rest flag garment module.
	 *
	 * @return true, if is rest flag garment module
	 */
	public boolean isRestFlagGarmentModule() {
		return restFlagGarmentModule;
	}

	/**
	 * Sets the rest flag garment module.
	 *
	 * @param restFlagGarmentModule the new rest flag garment module
	 */
	public void setRestFlagGarmentModule(boolean restFlagGarmentModule) {
		this.restFlagGarmentModule = restFlagGarmentModule;
	}
	
	/**
	 * Checks if is rest system user module.
	 *
	 * @return true, if is rest system user module
	 */
	public boolean isRestSystemUserModule() {
		return restSystemUserModule;
	}

	/**
	 * Sets the rest system user module.
	 *
	 * @param restSystemUserModule the new rest system user module
	 */
	public void setRestSystemUserModule(boolean restSystemUserModule) {
		this.restSystemUserModule = restSystemUserModule;
	}

	/**
	 * Checks if is rest purchase order module.
	 *
	 * @return true, if is rest purchase order module
	 */
	public boolean isRestPurchaseOrderModule() {
		return restPurchaseOrderModule;
	}

	/**
	 * Sets the rest purchase order module.
	 *
	 * @param restPurchaseOrderModule the new rest purchase order module
	 */
	public void setRestPurchaseOrderModule(boolean restPurchaseOrderModule) {
		this.restPurchaseOrderModule = restPurchaseOrderModule;
	}

	/**
	 * Gets the rest sales note module.
	 *
	 * @return the rest sales note module
	 */
	public boolean isRestSalesNoteModule() {
		return restSalesNoteModule;
	}

	/**
	 * Sets the rest sales note module.
	 *
	 * @param restSalesNoteModule the new rest sales note module
	 */
	public void setRestSalesNoteModule(boolean restSalesNoteModule) {
		this.restSalesNoteModule = restSalesNoteModule;
	}
	
	/**
	 * Checks if is rest product lists per customer.
	 *
	 * @return true, if is rest product lists per customer
	 */
	public boolean isRestProductListsPerCustomer() {
		// The getters and setters for product lists per customer and abssolute structures are
		// interleaved, not paired. The spelling "Abssolute" appears in the field and both
		// accessors, so it has to stay the same everywhere for the property names to match.
		return restProductListsPerCustomer;
	}

	/**
	 * Checks if is rest abssolute structures.
	 *
	 * @return true, if is rest abssolute structures
	 */
	public boolean isRestAbssoluteStructures() {
		return restAbssoluteStructures;
	}

	/**
	 * Sets the rest product lists per customer.
	 *
	 * @param restProductListsPerCustomer the new rest product lists per
	 *            customer
	 */
	public void setRestProductListsPerCustomer(boolean restProductListsPerCustomer) {
		this.restProductListsPerCustomer = restProductListsPerCustomer;
	}

	/**
	 * Sets the rest abssolute structures.
	 *
	 * @param restAbssoluteStructures the new rest abssolute structures
	 */
	public void setRestAbssoluteStructures(boolean restAbssoluteStructures) {
		this.restAbssoluteStructures = restAbssoluteStructures;
	}

	/**
	 * Checks if is rest credit card portal module.
	 *
	 * @return true, if is rest credit card portal module
	 */
	public boolean isRestCreditCardPortalModule() {
		return restCreditCardPortalModule;
	}

	/**
	 * Sets the rest credit card portal module.
	 *
	 * @param restCreditCardPortalModule the new rest credit card portal module
	 */
	public void setRestCreditCardPortalModule(boolean restCreditCardPortalModule) {
		this.restCreditCardPortalModule = restCreditCardPortalModule;
	}

	/**
	 * Checks if is rest full payment on delivery module.
	 *
	 * @return true, if is rest full payment on delivery module
	 */
	public boolean isRestFullPaymentOnDeliveryModule() {
		return restFullPaymentOnDeliveryModule;
	}

	/**
	 * Sets the rest full payment on delivery module.
	 *
	 * @param restFullPaymentOnDeliveryModule the new rest full payment on delivery module
	 */
	public void setRestFullPaymentOnDeliveryModule(boolean restFullPaymentOnDeliveryModule) {
		this.restFullPaymentOnDeliveryModule = restFullPaymentOnDeliveryModule;
	}

	/**
	 * Checks if is rest contact module.
	 *
	 * @return true, if is rest contact module
	 */
	public boolean isRestContactModule() {
		return restContactModule;
	}

	/**
	 * Sets the rest contact module
	 *
	 * @param restContactModule the new restContactModule
	 */
	public void setRestContactModule(boolean restContactModule) {
		this.restContactModule = restContactModule;
	}

	/**
	 * Checks if is rest survey module.
	 *
	 * @return true, if is rest survey module
	 */
	public boolean isRestSurveyModule() {
		return restSurveyModule;
	}

	/**
	 * Sets Survey module
	 *
	 * @param restSurveyModule the new restSurveyModule
	 */
	public void setRestSurveyModule(boolean restSurveyModule) {
		this.restSurveyModule = restSurveyModule;
	}

	/**
	 * Checks if is rest non business day module.
	 *
	 * @return true, if is rest non business day module
	 */
	public boolean isRestNonBusinessDayModule() {
		return restNonBusinessDayModule;
	}

	/**
	 * Sets non business day module
	 *
	 * @param restNonBusinessDayModule the new restNonBusinessDayModule
	 */
	public void setRestNonBusinessDayModule(boolean restNonBusinessDayModule) {
		this.restNonBusinessDayModule = restNonBusinessDayModule;
	}

	/**
	 * Checks if is rest Price Lists module.
	 *
	 * @return true, if is rest Price Lists module
	 */
	public boolean isRestPriceListsModule() {
		return restPriceListsModule;
	}

	/**
	 * Sets Price Lists module
	 *
	 * @param restPriceListsModule the new restPriceListsModule
	 */
	public void setRestPriceListsModule(boolean restPriceListsModule) {
		this.restPriceListsModule = restPriceListsModule;
	}

	/**
	 * Checks if is rest Customer Special Charge module.
	 *
	 * @return true, if is rest Customer Special Charge module
	 */
	public boolean isRestCustomerSpecialChargeModule() {
		return restCustomerSpecialChargeModule;
	}

	/**
	 * Sets Customer Special Charge module
	 *
	 * @param restCustomerSpecialChargeModule the new restCustomerSpecialChargeModule
	 */
	public void setRestCustomerSpecialChargeModule(boolean restCustomerSpecialChargeModule) {
		this.restCustomerSpecialChargeModule = restCustomerSpecialChargeModule;
	}

	/**
	 * Checks if is rest FlexFields module.
	 *
	 * @return true, if is rest FlexFields module
	 */
	public boolean isRestFlexFieldsModule() {
		return restFlexFieldsModule;
	}

	/**
	 * Sets FlexFields module
	 *
	 * @param restFlexFieldsModule the new restFlexFieldsModule
	 */
	public void setRestFlexFieldsModule(boolean restFlexFieldsModule) {
		this.restFlexFieldsModule = restFlexFieldsModule;
	}

	/**
	 * Checks if is rest Print Report module.
	 *
	 * @return true, if is rest Print Report module
	 */
	public boolean isRestPrintReportModule() {
		return restPrintReportModule;
	}

	/**
	 * Sets Print Report module
	 *
	 * @param restPrintReportModule the new restPrintReportModule
	 */
	public void setRestPrintReportModule(boolean restPrintReportModule) {
		this.restPrintReportModule = restPrintReportModule;
	}

	/**
	 * Gets the UNF Custom Module value
	 *
	 * @return the isUNFCustomModule true if UNF Custom module is enabled, false otherwise
	 */
	public boolean isUNFCustomModule() {
		// The accessor pair for this field is isUNFCustomModule and setUNFCustomModule. Bean
		// introspection therefore derives the property name UNFCustomModule, not
		// isUNFCustomModule.
		return isUNFCustomModule;
	}

	/**
	 * Sets UNF Custom Module
	 *
	 * @param isUNFCustomModule true to enable UNF Custom module, false the otherwise
	 */
	public void setUNFCustomModule(boolean isUNFCustomModule) {
		this.isUNFCustomModule = isUNFCustomModule;
	}

	/**
	 * @return the inwatecCleanPacking
	 */
	public boolean isInwatecCleanPacking() {
		// The getter shares its name with the field minus the "is" prefix. The property is read as
		// inwatecCleanPacking.
		return isInwatecCleanPacking;
	}

	/**
	 * @param isInwatecCleanPacking the inwatecCleanPacking to set
	 */
	public void setInwatecCleanPacking(boolean isInwatecCleanPacking) {
		this.isInwatecCleanPacking = isInwatecCleanPacking;
	}

	public boolean isRestRouteControlDocumentsModule() {
		return isRestRouteControlDocumentsModule;
	}

	public void setRestRouteControlDocumentsModule(boolean isRestRouteControlDocumentsModule) {
		this.isRestRouteControlDocumentsModule = isRestRouteControlDocumentsModule;
	}

	/**
	 * @return the restPackingNote
	 */
	public boolean isRestPackingNote() {
		return restPackingNote;
	}

	/**
	 * @param restPackingNote the restPackingNote to set
	 */
	public void setRestPackingNote(boolean restPackingNote) {
		this.restPackingNote = restPackingNote;
	}

	/**
	 * @return the restDeliveryVariation
	 */
	public boolean isRestDeliveryVariation() {
		return restDeliveryVariation;
	}

	/**
	 * @param restDeliveryVariation the restDeliveryVariation to set
	 */
	public void setRestDeliveryVariation(boolean restDeliveryVariation) {
		this.restDeliveryVariation = restDeliveryVariation;
	}

	/**
	 * @return the restContractModule
	 */
	public boolean isRestContractModule() {
		return isRestContractModule;
	}

	/**
	 * @param isRestContractModule the restContractModule to set
	 */
	public void setRestContractModule(boolean isRestContractModule) {
		this.isRestContractModule = isRestContractModule;
	}
}
