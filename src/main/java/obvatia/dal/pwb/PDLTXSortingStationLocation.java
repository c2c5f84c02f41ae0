package obvatia.dal.pwb;

import java.util.ArrayList;
import java.util.List;
import obvatia.bl.pwb.DTOSortDeviceInfo;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

@Repository
public class PDLTXSortingStationLocation {

	public ArrayList getSortingstationLocationForSortDeviceScan(long ltxSortingStationID) throws ServerArchipelException {
		//BODY getSortingstationLocationForSortDeviceScan
		throw new UnsupportedOperationException("PDLTXSortingStationLocation.getSortingstationLocationForSortDeviceScan");
	}

	public List<DTOSortDeviceInfo> getAllSortingStationLocationsForDeviceScanInfo(long sortSessionID) throws ServerArchipelException {
		//BODY getAllSortingStationLocationsForDeviceScanInfo
		throw new UnsupportedOperationException("PDLTXSortingStationLocation.getAllSortingStationLocationsForDeviceScanInfo");
	}
}
