package obvatia.dal.pwb;

import obvatia.bl.pwb.Batch;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

@Repository
public class PDUniqueResidItemImage {

	public int getNumberOfImages(Batch id) throws ServerArchipelException {
		//BODY getNumberOfImages
		throw new UnsupportedOperationException("PDUniqueResidItemImage.getNumberOfImages");
	}
}
