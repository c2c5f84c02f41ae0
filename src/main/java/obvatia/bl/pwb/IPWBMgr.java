/*
 * Declares the residential-care operations the server calls on one manager: handling residential
 * items at inscan, presort, outscan and special scans, choosing a client for a delivery note,
 * reading and updating clients and items, ID codes and labels, and rent adjustment lists. Every
 * method declares ServerArchipelException, so a caller must handle it; only processLinenPoolItems
 * also declares ScanException.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.scan.ScanException;
import obvatia.bl.scan.SpecialScan;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Timestamp;
import java.util.ArrayList;
import obvatia.bl.applicationaccess.PrintQueueResidentialItem;
import obvatia.bl.product.Product;
import java.util.List;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.product.FinishingMethod;

/**
 * The services of the residential-care (PWB) manager that other parts of the server call.
 */
public interface IPWBMgr {

	/**
	 * cdnID and outscan appear only here, not in assignProduct, which otherwise takes the same
	 * product, size, finishing method, wpID and color IDs.
	 */
	void modifyProduct(long uiID, long productID, long sizeDefinitionID, long finMethID, long wpID, long colorID, long cdnID, boolean outscan) throws ServerArchipelException;

	void assignProduct(long uiID, long productID, long sizeDefinitionID, long finMethID, long wpID, long colorID) throws ServerArchipelException;

	IDCodeAndPrintQueue generateLabel(UniqueResidentialItemDTO uniqueResItem, long labelPrinterID, boolean shouldInvoiceLabels, int dialogType) throws ServerArchipelException;

	/**
	 * scanFlags is a raw ArrayList, so the signature fixes no element type and a caller gets no
	 * compile-time check on what it puts in.
	 */
	void processURIforINSCANBulk(long uriID, long batchID, long customerID, long routeID, long cdnID, ArrayList scanFlags, boolean updateLabel, long newClientID) throws ServerArchipelException;

	void processURIforINSCANClient(long uriID, long cdnID, ArrayList scanFlags, boolean updateLabel, long newClientID) throws ServerArchipelException;

	void processLinenPoolItems(URIScanInfo uri) throws ServerArchipelException, ScanException;

	boolean validateDateActiveForDummyClient(long uriID, long batchID, long clientRealID) throws ServerArchipelException;

	void processURIforPRESORT(long uriID, ArrayList scanFlags) throws ServerArchipelException;

	void processURIforSpecialScan(long uriID, ArrayList scanFlags, SpecialScan specialScan) throws ServerArchipelException;

	ClientDeliveryNote getClientDeliveryNoteForBulk(long clientID, long masterBatchID, long routeID) throws ServerArchipelException;

	URIScanInfo getURIforPRESORT(String idCode) throws ServerArchipelException;

	URIScanInfo getURIforINSCAN(String idCode, long batchID, boolean bulkScan, boolean shouldTriggerUnknownIDException) throws ServerArchipelException;

	URIScanInfo getURIforOUTSCANSORTDEVICE(String idCode, long batchID, boolean bulkScan, boolean late, int presortNumber, long sortSessionID) throws ServerArchipelException;

	/**
	 * Takes the weighing values as separate arguments after the client data: gross and tare
	 * weight, decimals, sequence number and timestamp. Several share a type, so a call must keep
	 * this exact order, or values are silently mixed up.
	 */
	ClientDeliveryNote processSelectClient(long batchID, long customerID, long clientID, String name, Address address, String remark, long weighingCategoryID, double grossWeight, double tareWeight, int weightDecimals, String weightSequenceNr, Timestamp weightTimestamp, long routeStopID, long cdNoteID, int originCDN) throws ServerArchipelException;

	/**
	 * getMinClient, getMaxClient, getClient and getClientForWeb return PersistentObject, so a
	 * caller must cast the result to reach any Client members.
	 */
	PersistentObject getMinClient(long customer_id) throws ServerArchipelException;

	PersistentObject getMaxClient(long customer_id) throws ServerArchipelException;

	PersistentObject getClient(long id) throws ServerArchipelException;

	PersistentObject getClientForWeb(long id) throws ServerArchipelException;

	void updateClient(Client obj) throws ServerArchipelException;

	void deleteClient(long id) throws ServerArchipelException;

	/**
	 * Returns a raw List, so the caller has to cast each element.
	 */
	List getDelayedProductsPerClient(long clientID, boolean onlyOutstanding) throws ServerArchipelException;

	PrintQueueResidentialItem reprintLabelForUniqueResidentialItemWEB(String idCodeStr, Customer customer, Product product, String stationNumber) throws ServerArchipelException;

	PersistentObject getUniqueResidentialItem(String idCodeStr) throws ServerArchipelException;

	/**
	 * An overload of the lookup above with an extra business unit ID. getUniqueResidentialItemID
	 * has the same kind of pair, with a checkBU flag in the second form.
	 */
	PersistentObject getUniqueResidentialItem(String idCodeStr, long businessUnitID) throws ServerArchipelException;

	List<Product> getAllProductsPerCustomerForResidentialItems(long customerID) throws ServerArchipelException;

	List<Product> getAllProductsPerClientForResidentialItems(long clientID) throws ServerArchipelException;

	/**
	 * Returns print-queue entries rather than the created items. The web variant also takes a
	 * label printer ID and a station number.
	 */
	List<PrintQueueResidentialItem> createUniqueResidentialItems(UniqueResidentialItemProduct urip, int times, boolean createClientDeliveryNote, long labelLayoutID, boolean userSaysToInvoice, boolean userSaysToChargePatching) throws ServerArchipelException;

	List<PrintQueueResidentialItem> createUniqueResidentialItemsForWeb(UniqueResidentialItemProduct urip, int times, boolean createClientDeliveryNote, long labelPrinterID, long labelLayoutID, String stationNumber) throws ServerArchipelException;

	void updateResidentialItem(PersistentObject obj) throws ServerArchipelException;

	List<FinishingMethod> getAllFinishingMethods(long product_ID, long sizeDefinition_ID, long client_ID) throws ServerArchipelException;

	List<UniqueResidentialItemFlag> getAllUniqueResidentialItemFlags(long uniqueResidentialItemID, boolean justActive) throws ServerArchipelException;

	boolean areFlagsForWebAvailable() throws ServerArchipelException;

	/**
	 * flags is a raw List, while getAllUniqueResidentialItemFlags returns a typed
	 * List<UniqueResidentialItemFlag>.
	 */
	void storeAllUniqueResidentialItemFlags(long uniqueResidentialItemID, List flags) throws ServerArchipelException;

	LabelLayout getCodeLabelLayoutForResidentialItem(long residentialItemID, boolean isRag) throws ServerArchipelException;

	List<UniqueResidentialItemProduct> getAllUniqueResidentialItemProducts(long client_ID, long product_ID) throws ServerArchipelException;

	List<UniqueResidentialItem> getAllUniqueResidentialItems(long client_ID) throws ServerArchipelException;

	long getUniqueResidentialItemID(String idCodeStr) throws ServerArchipelException;

	long getUniqueResidentialItemID(String idCodeStr, boolean checkBU) throws ServerArchipelException;

	/**
	 * Returns a String, unlike addSecondaryID, which returns nothing. isPrimary and isGenerate are
	 * both plain booleans, so their order at a call is easy to swap unnoticed.
	 */
	String changeIDCode(UniqueResidentialItem uniqueResidentialItem, String newIDCode, boolean isPrimary, boolean isGenerate) throws ServerArchipelException;

	String getPrimaryOrSecondaryID(long id, boolean primary) throws ServerArchipelException;

	void addSecondaryID(UniqueResidentialItem uniqueResidentialItem, String newIDCode, boolean isGenerate) throws ServerArchipelException;

	List<PrintQueueResidentialItem> reprintLabels(List<UniqueResidentialItem> uris, long workstation_ID, long labelLayoutID) throws ServerArchipelException;

	int getMaxPageNumber(int app) throws ServerArchipelException;

	/**
	 * This method and loadAllRentAdjForProductSizeFM both return ClientRentAdjustmentView rows;
	 * this one is keyed by a client ID, the other by product, size and finishing-method IDs.
	 */
	List<ClientRentAdjustmentView> loadAllForClientScreen(long clientID) throws ServerArchipelException;

	List<NoBudgetClient> getAllNoBudgetClient(long clientID, long parentID, long departmentID) throws ServerArchipelException;

	List<ClientRentAdjustmentView> loadAllRentAdjForProductSizeFM(long prodID, long sizeID, long fmID) throws ServerArchipelException;
}
