/*
 * Rebuilds the DELIVERYAVERAGE rows of one plant from DELIVERYHISTORY: every row of the plant is
 * deleted first, then one row is inserted per distribution point, product, size, finishing method
 * and day number, holding the average delivered amount of the history rows since the cutoff.
 * Deleting first keeps a rerun from doubling the rows.
 */
package obvatia.dal.delivery;

import java.sql.Date;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/** The average deliveries per distribution point line and weekday (table DELIVERYAVERAGE). */
@Repository
public class PDDeliveryAverage {

	/** Refills the averages of the plant's customers from the delivery history of the last 13 weeks. */
	public void processFillDeliveryAverage(PlantProcess plantProcess) throws ServerArchipelException {
		// 91 days is 13 weeks of 7 days counted back from now; the long literal keeps the
		// millisecond product from overflowing int.
		Date from = new Date(System.currentTimeMillis() - 91L * 24 * 3600 * 1000);
		DbUtils.update("delete from DELIVERYAVERAGE where PLANT_ID = ?", plantProcess.getPlant().getID());
		// Only history processed by a business unit of this plant counts; the plant ID is bound
		// twice, once as the inserted column and once for the business unit filter.
		DbUtils.update("insert into DELIVERYAVERAGE (PLANT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DAYNUMBER, AVERAGEAMOUNT)"
				+ " select ?, DH.DISTRIBUTIONPOINT_ID, DH.PRODUCT_ID, DH.SIZEDEFINITION_ID, DH.FINISHINGMETHOD_ID, DH.DAYNUMBER, avg(DH.AMOUNTDELIVERED)"
				+ " from DELIVERYHISTORY DH where DH.DELIVERYDATE >= ? and DH.PROCESSBUSINESSUNIT_ID in (select BU.BUSINESSUNIT_ID from BUSINESSUNIT BU where BU.PLANT_ID = ?)"
				+ " group by DH.DISTRIBUTIONPOINT_ID, DH.PRODUCT_ID, DH.SIZEDEFINITION_ID, DH.FINISHINGMETHOD_ID, DH.DAYNUMBER",
				plantProcess.getPlant().getID(), from, plantProcess.getPlant().getID());
	}
}
