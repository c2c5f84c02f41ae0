package obvatia.dal.pwb;

import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

@Repository
public class ClientPDHelper {

	public boolean existsUriForClient(long clientID) throws ServerArchipelException {
		//BODY existsUriForClient
		throw new UnsupportedOperationException("ClientPDHelper.existsUriForClient");
	}
}
