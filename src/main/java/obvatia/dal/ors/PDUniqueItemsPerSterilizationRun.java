package obvatia.dal.ors;

import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.ors.SterilizationRun;
import obvatia.bl.ors.UniqueItemsPerSterilizationRun;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/** The ID codes scanned per sterilization run (table UNIQUEITEMSPERSTERILIZATIONRUN). */
@Repository
public class PDUniqueItemsPerSterilizationRun {

	/** Stores the ID code scanned on the workstation for the run, with the unique item that has it; the stored row. */
	public UniqueItemsPerSterilizationRun storeIDCodePerSterilizationRun(String idCode, SterilizationRun sterilizationRun, Workstation workstation)
			throws ServerArchipelException {
		long id = DbUtils.queryLong(-1, "select SEQ_UNIQUEITEMSPERSTERILIZATIONRUN.nextval from DUAL");
		DbUtils.update("insert into UNIQUEITEMSPERSTERILIZATIONRUN (UNIQUEITEMSPERSTERILIZATIONRUN_ID, STERILIZATIONRUN_ID, IDCODE, UNIQUEITEM_ID, PRODUCT_ID,"
				+ " SIZEDEFINITION_ID, FINISHINGMETHOD_ID, WORKSTATION_ID) select ?, ?, ?, UI.UNIQUEITEM_ID, UI.PRODUCT_ID, UI.SIZEDEFINITION_ID, UI.FINISHINGMETHOD_ID, ?"
				+ " from UNIQUEITEM UI where UI.PRIMARYID = ?", id, sterilizationRun.getID(), idCode, workstation.getID(), idCode);
		return new UniqueItemsPerSterilizationRun(id);
	}

	/** The number of ID codes of the product, size and finishing method scanned for the run. */
	public int getQtyIDCodesPerSterilizationRun(SterilizationRun sterilizationRun, long productID, long sizeDefinitionID, long finishingMethodID)
			throws ServerArchipelException {
		return (int) DbUtils.queryLong(0, "select count(*) from UNIQUEITEMSPERSTERILIZATIONRUN where STERILIZATIONRUN_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ?"
				+ " and FINISHINGMETHOD_ID = ?", sterilizationRun.getID(), productID, sizeDefinitionID, finishingMethodID);
	}

	/** Removes the unique item (of the product, size and finishing method) from the run. */
	public void disconnectUniqueItem(long sterilizationRunID, long uniqueItemID, long productID, long sizeDefinitionID, long finishingMethodID)
			throws ServerArchipelException {
		DbUtils.update("delete from UNIQUEITEMSPERSTERILIZATIONRUN where STERILIZATIONRUN_ID = ? and UNIQUEITEM_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ?"
				+ " and FINISHINGMETHOD_ID = ?", sterilizationRunID, uniqueItemID, productID, sizeDefinitionID, finishingMethodID);
	}
}
