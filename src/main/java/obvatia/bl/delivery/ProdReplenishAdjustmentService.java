package obvatia.bl.delivery;

import obvatia.bl.GenericService;
import obvatia.bl.scan.UniqueBundle;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;

import org.springframework.stereotype.Service;

/** The production replenishment adjustments: quantities to be produced again. */
@Service
public class ProdReplenishAdjustmentService extends GenericService {

	/**
	 * For a bundle that is not validated (rejected), an adjustment of its quantity for its product, size, finishing method and
	 * distribution point on its creation date, so the quantity is produced again.
	 */
	public void createProdReplenishAdjustmentForRejectedUniqueBundle(UniqueBundle bundle) throws ServerArchipelException {
		if (bundle == null || bundle.getBundleValidated() != 0 || bundle.getQuantity() <= 0) {
			return;
		}
		long id = DbUtils.queryLong(-1, "select SEQ_PRODREPLENISHADJUSTMENT.nextval from DUAL");
		DbUtils.update("insert into PRODREPLENISHADJUSTMENT (PRODREPLENISHADJUSTMENT_ID, UNIQUEBUNDLE_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID,"
				+ " DISTRIBUTIONPOINT_ID, ADJUSTMENTDATE, QUANTITY) values (?, ?, ?, ?, ?, ?, ?, ?)", id, bundle.getID(), DbUtils.idOf(bundle.getProduct()),
				DbUtils.idOf(bundle.getSizeDefinition()), DbUtils.idOf(bundle.getFinishingMethod()), DbUtils.idOf(bundle.getDistributionPoint()),
				bundle.getCreationDate() != null ? new Date(bundle.getCreationDate().getTime()) : new Date(System.currentTimeMillis()), bundle.getQuantity());
	}
}
