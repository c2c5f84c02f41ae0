/*
 * Computes delivery dates in layers. The start date is the later of the minimum future date and
 * now. The internal shipping date adds the stock room's service days for the business unit, plus
 * one day for a prewash. The expected delivery date then adds the purchase delivery days, when
 * they are asked for, and any extra days. The product variant asks for purchase days only when the
 * product has no stock, and the work order variant feeds in the order's own stock room, business
 * unit and needed date.
 */
package obvatia.bl.garment;

import obvatia.dal.DbUtils;
import obvatia.dto.garment.DTOWorkOrderDelivery;
import obvatia.exceptions.ServerArchipelException;

import java.util.Calendar;
import java.util.Date;

import org.springframework.stereotype.Service;

/**
 * Works out when ordered garments can be delivered: from the minimum future date (today when it
 * is earlier), the service days of the stock room for the business unit (STOCKROOMSSERVICINGBU),
 * a day more for a prewash, and the delivery days of the stock room's purchase terms when the
 * garments have to be purchased first.
 */
@Service
public class ExpectedDeliveryDateHelper {

	/**
	 * Adds the days through Calendar in the default time zone, so months roll over. Adding 3 to
	 * day 30 of a 31-day month gives day 2 of the next month.
	 */
	private static Date plusDays(Date from, int days) {
		Calendar c = Calendar.getInstance();
		c.setTime(from);
		c.add(Calendar.DAY_OF_MONTH, days);
		return c.getTime();
	}

	/**
	 * Compares milliseconds, so 0 or any past time yields the current moment.
	 */
	private static Date start(long minimumFutureDate) {
		Date today = new Date();
		return minimumFutureDate > today.getTime() ? new Date(minimumFutureDate) : today;
	}

	private int serviceDays(long stockRoomID, long businessUnitID) throws ServerArchipelException {
		// Takes the largest SERVICEDAYS of the matching rows, or 0 when there are none.
		return (int) DbUtils.queryLong(0, "select nvl(max(SERVICEDAYS), 0) from STOCKROOMSSERVICINGBU where STOCKROOM_ID = ? and BUSINESSUNIT_ID = ?",
				stockRoomID, businessUnitID);
	}

	/** The internal shipping date: the start date plus the stock room's service days for the business unit (and a day for a prewash). */
	public DTOWorkOrderDelivery calculateInternalShippingDateForExtendedCustomerService(long stockRoomID, long customerID, long businessUnitID,
			long minimumFutureDate, int prewash) throws ServerArchipelException {
		DTOWorkOrderDelivery dto = new DTOWorkOrderDelivery();
		// For example, 2 service days with a prewash give 3.
		dto.setServiceDays(serviceDays(stockRoomID, businessUnitID) + (prewash > 0 ? 1 : 0));
		dto.setInternalShippingDate(plusDays(start(minimumFutureDate), dto.getServiceDays()));
		// The expected date starts out equal to the internal date and is only extended by the
		// caller below.
		dto.setExpectedDeliveryDate(dto.getInternalShippingDate());
		return dto;
	}

	/** The expected delivery date: the internal shipping date plus, with includePODeliveryTerms, the longest delivery days of the stock room's suppliers. */
	public DTOWorkOrderDelivery calculateExpectedDeliveryDateForExtendedCustomerService(long stockRoomID, long customerID, long wearerID, long businessUnitID,
			long minimumFutureDate, boolean includePODeliveryTerms, long processingBusinessUnitID, int prewash, long departmentID, int typeOfMerchandise,
			int extraDays) throws ServerArchipelException {
		// A positive processing business unit takes the place of businessUnitID when the service
		// days are looked up.
		DTOWorkOrderDelivery dto = calculateInternalShippingDateForExtendedCustomerService(stockRoomID, customerID,
				processingBusinessUnitID > 0 ? processingBusinessUnitID : businessUnitID, minimumFutureDate, prewash);
		// Uses the largest DELIVERYDAYS of the stock room's requisitions that are not yet on a
		// purchase order. With 5 of those and extraDays of 1, the expected date is 6 days after
		// the internal shipping date.
		int purchaseDays = includePODeliveryTerms ? (int) DbUtils.queryLong(0, "select nvl(max(DELIVERYDAYS), 0) from PURCHASEREQUISITION where STOCKROOM_ID = ? "
				+ "and PURCHASEORDERHEADER_ID is null", stockRoomID) : 0;
		dto.setExpectedDeliveryDate(plusDays(dto.getInternalShippingDate(), purchaseDays + extraDays));
		return dto;
	}

	/** As calculateExpectedDeliveryDateForExtendedCustomerService, for one product: purchase terms count only when it is not in the stock room. */
	public DTOWorkOrderDelivery calculateExpectedDeliveryDateForExtendedCustomerServiceForPSFM(long stockRoomID, long customerID, long wearerID, long productID,
			long businessUnitID, long minimumFutureDate, int prewash, long departmentID, int typeOfMerchandise)
			throws ServerArchipelException {
		// Sums QTYNONUNIQUE over the product's reservations in the stock room in all sizes and
		// grades; only a positive total counts as in stock.
		boolean inStock = DbUtils.queryLong(0, "select sum(srg.QTYNONUNIQUE) from STOCKRESERVATIONPERGRADE srg, STOCKDEFINITIONPERITEM sdi where "
				+ "sdi.STOCKDEFINITIONPERITEM_ID = srg.STOCKDEFINITIONPERITEM_ID and sdi.STOCKROOM_ID = ? and sdi.PRODUCT_LINK_ID = ?", stockRoomID, productID) > 0;
		// Passes -1 as the processing business unit and 0 as the extra days, so only the stock
		// check decides whether purchase days are added.
		return calculateExpectedDeliveryDateForExtendedCustomerService(stockRoomID, customerID, wearerID, businessUnitID, minimumFutureDate,
				!inStock, -1, prewash, departmentID, typeOfMerchandise, 0);
	}

	/** The work order's expected delivery date: from its needed date, by its processing stock room and business unit. */
	public Date computeWorkOrderExpectedDeliveryDate(WorkOrder wo) throws ServerArchipelException {
		// Uses -1 when the work order has no processing stock room or business unit.
		long stockRoomID = wo.getProcessingStockRoom() == null ? -1 : wo.getProcessingStockRoom().getID();
		long buID = wo.getBusinessUnit() == null ? -1 : wo.getBusinessUnit().getID();
		// A missing needed date becomes 0, which makes start() use today. Purchase delivery terms
		// are always included here.
		return calculateExpectedDeliveryDateForExtendedCustomerService(stockRoomID, -1, -1, buID, wo.getNeededDate() == null ? 0 : wo.getNeededDate().getTime(),
				true, -1, 0, -1, 0, 0).getExpectedDeliveryDate();
	}
}
