package obvatia.bl.delivery;

import obvatia.bl.GenericService;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.callback.CallbackObject;
import obvatia.dal.DbUtils;
import obvatia.dal.delivery.PDDeliveryVariations;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * The delivery variations entered by hand for a distribution point: zero lines, copies of the standard delivery and
 * average orders. They are made with origin 2 (manual).
 */
@Service
public class ManualDeliveryVariationsService extends GenericService {

	private static final int ORIGIN_MANUAL = 2;

	private PDDeliveryVariations pdDeliveryVariations;

	/** A manual variation of the amount for the product line (product, size, finishing method) on the date. */
	private DeliveryVariations create(long distributionPointID, Object[] productLine, Date date, int amount, String reference) throws ServerArchipelException {
		DeliveryVariations dv = new DeliveryVariations();
		dv.setDistributionPoint(new DistributionPoint(distributionPointID));
		dv.setProduct(new Product(DbUtils.asLong(productLine[0])));
		dv.setSizeDefinition(new SizeDefinition(DbUtils.asLong(productLine[1])));
		dv.setFinishingMethod(new FinishingMethod(DbUtils.asLong(productLine[2])));
		dv.setDeliveryDate(date);
		dv.setAmount(amount);
		dv.setOrigin(ORIGIN_MANUAL);
		dv.setReference(reference);
		pdDeliveryVariations.setBusinessUnitsOnDV(dv);
		pdDeliveryVariations.createOrStoreDV(dv, false);
		return dv;
	}

	private static final String PRODUCT_LINES = "select PL.PRODUCT_ID, PL.SIZEDEFINITION_ID, PL.FINISHINGMETHOD_ID, PL.PRODUCTLISTPERDISTRIBPOINT_ID"
			+ " from PRODUCTLISTPERDISTRIBPOINT PL where PL.DISTRIBUTIONPOINT_ID = ?";

	/** Variations of 0 on the from-date for the distribution point's products that have none that day: their standard delivery is then not delivered. */
	public List<DeliveryVariations> addZeroLines(CallbackObject progress, DTOStandardDelivery dto, boolean isCalledFromDashboard) throws ServerArchipelException {
		List<DeliveryVariations> result = new ArrayList<>();
		for (Object[] line : DbUtils.queryRows(PRODUCT_LINES + " and not exists (select 1 from DELIVERYVARIATIONS DV where DV.DISTRIBUTIONPOINT_ID = PL.DISTRIBUTIONPOINT_ID"
				+ " and DV.PRODUCT_ID = PL.PRODUCT_ID and DV.SIZEDEFINITION_ID = PL.SIZEDEFINITION_ID and DV.DELIVERYDATE = ?)", dto.getDistributionPointID(), dto.getFromDate())) {
			result.add(create(dto.getDistributionPointID(), line, dto.getFromDate(), 0, dto.getReference()));
		}
		return result;
	}

	/** Variations on the to-date with the standard delivery amounts of the distribution point's products on the from-date (its day of the week, lines active then). */
	public List<DeliveryVariations> copyDeliveryStandards(CallbackObject progress, DTOStandardDelivery dto, boolean isCalledFromDashboard) throws ServerArchipelException {
		List<DeliveryVariations> result = new ArrayList<>();
		for (Object[] line : DbUtils.queryRows(PRODUCT_LINES, dto.getDistributionPointID())) {
			long amount = DbUtils.queryLong(0, "select sum(A.AMOUNT) from STANDARDDELIVERYLINE SDL, SDLAMOUNTPERDAY A where A.STANDARDDELIVERYLINE_ID = SDL.STANDARDDELIVERYLINE_ID"
					+ " and SDL.PRODUCTLISTPERDISTRIBPOINT_ID = ? and A.DAYNUMBER = ? and (SDL.DATEACTIVE is null or SDL.DATEACTIVE <= ?)"
					+ " and (SDL.DATEINACTIVE is null or SDL.DATEINACTIVE >= ?)", line[3], ABSDateUtils.getABSDayOfWeek(dto.getFromDate()), dto.getFromDate(), dto.getFromDate());
			if (amount != 0) {
				result.add(create(dto.getDistributionPointID(), line, dto.getToDate(), (int) amount, dto.getReference()));
			}
		}
		return result;
	}

	/** Variations on the delivery date with the average delivered amounts of the distribution point's products between the from- and to-date. */
	public List<DeliveryVariations> addAverageOrders(CallbackObject progress, ManualDeliveryVariation dto) throws ServerArchipelException {
		List<DeliveryVariations> result = new ArrayList<>();
		for (Object[] line : DbUtils.queryRows(PRODUCT_LINES, dto.getDistributionPointID())) {
			long average = DbUtils.queryLong(0, "select round(avg(AMOUNTDELIVERED)) from DELIVERYHISTORY where DISTRIBUTIONPOINT_ID = ? and PRODUCT_ID = ?"
					+ " and SIZEDEFINITION_ID = ? and DELIVERYDATE between ? and ?", dto.getDistributionPointID(), line[0], line[1], dto.getFromDate(), dto.getToDate());
			if (average != 0) {
				result.add(create(dto.getDistributionPointID(), line, dto.getDeliveryDate(), (int) average, dto.getReference()));
			}
		}
		return result;
	}

	/** The processing ("PROCESSBU") and internal ("INTERNALBU") business units of the customer's departments for the product, when set. */
	public Map<String, BusinessUnit> getBusinessUnitsForDV(long customerID, long productID) throws ServerArchipelException {
		Map<String, BusinessUnit> result = new HashMap<>();
		List<Object[]> rows = DbUtils.queryRows("select D.PROCESSBUSINESSUNIT_ID, D.INTERNALPROCESSINGBU_ID from DEPARTMENT D where D.CUSTOMER_ID = ?"
				+ " and (D.PROCESSBUSINESSUNIT_ID is not null or D.INTERNALPROCESSINGBU_ID is not null) order by D.DEPARTMENT_ID", customerID);
		if (!rows.isEmpty()) {
			if (rows.get(0)[0] != null) {
				result.put("PROCESSBU", new BusinessUnit(DbUtils.asLong(rows.get(0)[0])));
			}
			if (rows.get(0)[1] != null) {
				result.put("INTERNALBU", new BusinessUnit(DbUtils.asLong(rows.get(0)[1])));
			}
		}
		return result;
	}
}
