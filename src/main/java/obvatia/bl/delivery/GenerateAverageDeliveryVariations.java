package obvatia.bl.delivery;

import obvatia.bl.GenericService;
import obvatia.bl.garment.ReasonCode;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Date;

import org.springframework.stereotype.Service;

/**
 * Delivery variations from the delivery averages (DELIVERYAVERAGE): for the delivery date's day, each average of a distribution point and product in
 * the selection becomes a variation of the average times the multiplier (rounded up), with the reason code, reference and fixed-quantity flag.
 */
@Service
public class GenerateAverageDeliveryVariations extends GenericService {

	/**
	 * Customers, departments and distribution points by number (-1 open), products by product group and product code (empty open); garments are
	 * products of type of merchandise 2, non-garments the others (sales products count as non-garments). The activity codes select nothing further.
	 */
	public void generateAverageDeliveryVariations(ProxyCallbackProgressListener progress, Date deliveryDate, long minCustomerNo, long maxCustomerNo,
			long minDepartmentNo, long maxDepartmentNo, long minDistributionPointNo, long maxDistributionPointNo, String minActivityCode, String maxActivityCode,
			String minProductGroupCode, String maxProductGroupCode, String minProductCode, String maxProductCode, boolean garments, boolean nonGarments, boolean sales,
			ReasonCode reasonCode, int multiply, String reference, boolean fixedQuantity) throws ServerArchipelException {
		int dayNumber = ABSDateUtils.getABSDayOfWeek(deliveryDate);
		for (Object[] row : DbUtils.queryRows("select DA.DISTRIBUTIONPOINT_ID, DA.PRODUCT_ID, DA.SIZEDEFINITION_ID, DA.FINISHINGMETHOD_ID, DA.AVERAGEAMOUNT, C.CUSTOMERNUMBER, P.CODE"
				+ " from DELIVERYAVERAGE DA join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = DA.DISTRIBUTIONPOINT_ID join DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID"
				+ " join CUSTOMER C on C.CUSTOMER_ID = D.CUSTOMER_ID join PRODUCT P on P.PRODUCT_ID = DA.PRODUCT_ID left join PRODUCTGROUP PG on PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID"
				+ " where DA.DAYNUMBER = ? and nvl(DA.AVERAGEAMOUNT, 0) > 0 and (? = -1 or C.CUSTOMERNUMBER >= ?) and (? = -1 or C.CUSTOMERNUMBER <= ?)"
				+ " and (? = -1 or D.DEPARTMENTNUMBER >= ?) and (? = -1 or D.DEPARTMENTNUMBER <= ?) and (? = -1 or DP.DISTRIBUTIONPOINTNUMBER >= ?)"
				+ " and (? = -1 or DP.DISTRIBUTIONPOINTNUMBER <= ?) and (nvl(?, ' ') = ' ' or PG.CODE >= ?) and (nvl(?, ' ') = ' ' or PG.CODE <= ?)"
				+ " and (nvl(?, ' ') = ' ' or P.CODE >= ?) and (nvl(?, ' ') = ' ' or P.CODE <= ?) and (? = 1 and nvl(P.TYPEOFMERCHANDISE, 0) = 2"
				+ " or ? = 1 and nvl(P.TYPEOFMERCHANDISE, 0) <> 2) order by C.CUSTOMERNUMBER, P.CODE", dayNumber, minCustomerNo, minCustomerNo, maxCustomerNo, maxCustomerNo,
				minDepartmentNo, minDepartmentNo, maxDepartmentNo, maxDepartmentNo, minDistributionPointNo, minDistributionPointNo, maxDistributionPointNo,
				maxDistributionPointNo, minProductGroupCode, minProductGroupCode, maxProductGroupCode, maxProductGroupCode, minProductCode, minProductCode, maxProductCode,
				maxProductCode, garments ? 1 : 0, nonGarments || sales ? 1 : 0)) {
			long amount = (long) Math.ceil(DbUtils.asDouble(row[4]) * Math.max(multiply, 1));
			DbUtils.update("insert into DELIVERYVARIATIONS (DELIVERYVARIATIONS_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DELIVERYDATE, AMOUNT,"
					+ " REASONCODE_ID, REFERENCE, FIXEDAMOUNT, PROCESSED) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 'N')",
					((obvatia.dal.PersistenceDelegate<?>) obvatia.dal.PersistenceDelegate.getPersistenceDelegateByPO(PackingNote.class)).getTableNextID("DELIVERYVARIATIONS"), row[0], row[1], row[2], row[3], deliveryDate, amount,
					DbUtils.idOf(reasonCode), reference, fixedQuantity ? "Y" : "N");
			if (progress != null) {
				progress.setMessage(row[5] + " " + row[6] + " " + amount);
			}
		}
	}
}
