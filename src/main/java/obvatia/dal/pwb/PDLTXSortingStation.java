package obvatia.dal.pwb;

import obvatia.bl.pwb.URIScanInfo;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

@Repository
public class PDLTXSortingStation {

	public void loadRowCodeAndPositionCode(URIScanInfo usi, long ltxsortsessionID) throws ServerArchipelException {
		//BODY loadRowCodeAndPositionCode
		throw new UnsupportedOperationException("PDLTXSortingStation.loadRowCodeAndPositionCode");
	}
}
