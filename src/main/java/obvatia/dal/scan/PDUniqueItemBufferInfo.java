package obvatia.dal.scan;

import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dto.uhf.FilterOptionsMonitorSelectionDTO;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * The unique items in the buffers of the production processes: an item is in a buffer
 * (UNIQUEITEMBUFFERINFO) from the read that put it there until a read takes it out (EXITTIMESTAMP).
 */
@Repository
public class PDUniqueItemBufferInfo implements IPersistenceDelegateBasic {

	/** The number of items now in the buffer of the plant, narrowed by the filter's product group, product and size (0: all). */
	public int getNumberOfItemsInBuffer(long productionProcessBufferID, long plantID, FilterOptionsMonitorSelectionDTO filter) throws ServerArchipelException {
		int productGroupID = filter == null ? 0 : filter.getProductGroupID();
		int productID = filter == null ? 0 : filter.getProductID();
		int sizeID = filter == null ? 0 : filter.getSizeDefinitionID();
		return (int) DbUtils.queryLong(0L, "select count(*) from UNIQUEITEMBUFFERINFO B, UNIQUEITEM UI, PRODUCT P where B.PRODUCTIONPROCESSBUFFER_ID = ? and B.PLANT_ID = ?"
				+ " and B.EXITTIMESTAMP is null and UI.UNIQUEITEM_ID = B.UNIQUEITEM_ID and P.PRODUCT_ID = UI.PRODUCT_ID"
				+ " and (? <= 0 or P.PRODUCTGROUP_ID = ?) and (? <= 0 or UI.PRODUCT_ID = ?) and (? <= 0 or UI.SIZEDEFINITION_ID = ?)",
				productionProcessBufferID, plantID, productGroupID, productGroupID, productID, productID, sizeID, sizeID);
	}
}
