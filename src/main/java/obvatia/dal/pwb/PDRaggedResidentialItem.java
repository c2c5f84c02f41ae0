/*
 * Looks up a written-off item by one of its two ID codes within a plant.
 */
package obvatia.dal.pwb;

import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

@Repository
public class PDRaggedResidentialItem {

	/**
	 * primaryID picks whether PRIMARYID or SECONDARYID is matched. min returns a single row even
	 * when several written-off items in the plant share the code.
	 */
	public long existsRaggedItemForIDcode(String idCode, long webUserPlantID, boolean primaryID) throws ServerArchipelException {
		// The ragged (written off) item with the ID code in the plant, or -1.
		return DbUtils.queryLong(-1, "select min(R.RAGGEDRESIDENTIALITEM_ID) from RAGGEDRESIDENTIALITEM R join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = R.BUSINESSUNIT_ID "
				+ "where " + (primaryID ? "R.PRIMARYID" : "R.SECONDARYID") + " = ? and BU.PLANT_ID = ?", idCode, webUserPlantID);
	}
}
