/*
 * Scheduled processor that sends each active address of the plant's customers to the batch client
 * for cleaning and writes back what it returns. An address is active when it has no inactive date
 * or one later than today. The plant is reached through the customer's default business unit.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.MethodObject;
import obvatia.bl.scan.IScheduledProcessProcessor;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;

import external.vertex.VertexBatchClient;

import org.springframework.stereotype.Service;

/**
 * Cleans the active addresses of the plant's customers through the Vertex address service (a
 * stand-in under stubs/): an address the service returns cleaned is stored so.
 */
@Service
public class ProcessVertexAddressCleaning implements IScheduledProcessProcessor, MethodObject {

	@Override
	public boolean validateSettings(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException {
		return true;
	}

	@Override
	public void execute(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException {
		VertexBatchClient client = new VertexBatchClient();
		int cleaned = 0;
		int unavailable = 0;
		for (Object[] row : DbUtils.queryRows("select A.ADDRESS_ID, A.STREET, A.CITY, A.ZIPCODE, CO.CODE from ADDRESS A join CUSTOMER C on C.CUSTOMER_ID = A.CUSTOMER_ID"
				+ " join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = C.DEFAULTBUSINESSUNIT_ID left join COUNTRY CO on CO.COUNTRY_ID = A.COUNTRY_ID"
				+ " where BU.PLANT_ID = ? and (A.DATEINACTIVE is null or A.DATEINACTIVE > current_date)", plantProcess.getPlant().getID())) {
			// Street, city, zip code and country code are sent. The country code is null when the
			// address has no country (left join).
			String[] address = client.cleanAddress((String) row[1], (String) row[2], (String) row[3], (String) row[4]);
			// A null result counts as service unavailable and leaves the address unchanged.
			if (address == null) {
				unavailable++;
				continue;
			}
			// Only street, city and zip code are written, from elements 0 to 2 of the result; the
			// country is never changed.
			DbUtils.update("update ADDRESS set STREET = ?, CITY = ?, ZIPCODE = ? where ADDRESS_ID = ?", address[0], address[1], address[2], DbUtils.asLong(row[0]));
			cleaned++;
		}
		logFile.addMessageLinePlusNewLine("Addresses cleaned: " + cleaned + ", not cleaned (service unavailable): " + unavailable);
	}
}
