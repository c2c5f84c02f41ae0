/*
 * Declares the laundry bag operations the rest of the program calls: bag and product lookups by
 * code, next delivery dates and product list and inventory ids. It also covers reject and confirm
 * counts, delivery history and bag types. Most methods throw ServerArchipelException, a checked
 * exception that callers must handle.
 */
package obvatia.bl.bag;

import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.dto.laundrybag.LaundryBagDTO;
import obvatia.exceptions.ServerArchipelException;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

/** The business methods of LaundryBagMgr that its callers reach through the interface. */
public interface ILaundryBagMgr {

	List<LaundryBagDeliveryContents> getLaundryBagProducts(String idCode, long distributionPointID, LocalDate entryDate, WebLanguagesDTO webLanguagesDTO) throws ServerArchipelException;

	LaundryBag getLaundryBagByCode(String idCode) throws ServerArchipelException;

	/**
	 * The two getNextDeliveryDateForLaundryBag overloads declare no checked exception, so any
	 * failure from them can only arrive as an unchecked exception.
	 */
	LocalDate getNextDeliveryDateForLaundryBag(long customerID);

	LocalDate getNextDeliveryDateForLaundryBag(LocalDate date, long customerID);

	boolean existsPLPCWithNoSoilCount(long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException;

	long getProductListPerDistributionPointID(long distributionPointID, long productID, long sizeID, long fmID) throws ServerArchipelException;

	long getOnSiteInventoryAdjustmentID(long productListPerDistributionPointID, String idCode) throws ServerArchipelException;

	boolean existRejectCountsForDeliveryContent(long laundryBagDeliveryContentID) throws ServerArchipelException;

	Map<Long, Integer> getConfirmCounts(long lbdcID) throws ServerArchipelException;

	/**
	 * Returns a single int for the bag id, not a collection of deliveries.
	 */
	int getAllLaundryBagDeliveries(long laundryBagID) throws ServerArchipelException;

	boolean wasLastLaundryBagDeliveryProcessed(long laundryBagID) throws ServerArchipelException;

	LaundryBagDTO getLaundryBagDTO(String idCode, LocalDate entryDate) throws ServerArchipelException;

	List<LaundryBagType> getLaundryBagTypes() throws ServerArchipelException;
}
