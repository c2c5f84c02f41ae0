package obvatia.dal.pwb;

import java.util.List;
import obvatia.bl.pwb.Client;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

@Repository
public class PDClientProdFinishingMethod {

	public long getClientWithProductFinishingMethodFilter(long customerID) throws ServerArchipelException {
		//BODY getClientWithProductFinishingMethodFilter
		throw new UnsupportedOperationException("PDClientProdFinishingMethod.getClientWithProductFinishingMethodFilter");
	}

	public List<Client> getClientsWithProductFinishingMethodForCustomer(long customerID, long clientID) throws ServerArchipelException {
		//BODY getClientsWithProductFinishingMethodForCustomer
		throw new UnsupportedOperationException("PDClientProdFinishingMethod.getClientsWithProductFinishingMethodForCustomer");
	}

	public int getNumberOfClientProductFinishingMethodsForPLPC(long customerID, long productID, long finishingMethodID) throws ServerArchipelException {
		//BODY getNumberOfClientProductFinishingMethodsForPLPC
		throw new UnsupportedOperationException("PDClientProdFinishingMethod.getNumberOfClientProductFinishingMethodsForPLPC");
	}
}
