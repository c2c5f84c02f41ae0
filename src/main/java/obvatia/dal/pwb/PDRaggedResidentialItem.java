package obvatia.dal.pwb;

import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

@Repository
public class PDRaggedResidentialItem {

	public long existsRaggedItemForIDcode(String idCode, long webUserPlantID, boolean primaryID) throws ServerArchipelException {
		//BODY existsRaggedItemForIDcode
		throw new UnsupportedOperationException("PDRaggedResidentialItem.existsRaggedItemForIDcode");
	}
}
