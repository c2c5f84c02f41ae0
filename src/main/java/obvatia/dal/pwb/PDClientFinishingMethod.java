package obvatia.dal.pwb;

import java.util.List;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

@Repository
public class PDClientFinishingMethod {

	public void storeAll(long clientID, List data) throws ServerArchipelException {
		//BODY storeAll
		throw new UnsupportedOperationException("PDClientFinishingMethod.storeAll");
	}

	public void removeClientFinishingMethod(long clientID, long finishingMethodID) throws ServerArchipelException {
		//BODY removeClientFinishingMethod
		throw new UnsupportedOperationException("PDClientFinishingMethod.removeClientFinishingMethod");
	}

	public long getClientWithFinishingMethodFilter(long customerID) throws ServerArchipelException {
		//BODY getClientWithFinishingMethodFilter
		throw new UnsupportedOperationException("PDClientFinishingMethod.getClientWithFinishingMethodFilter");
	}
}
