/*
 * Answers a concentrator's configuration request with two queries on its code: a count that
 * rejects unregistered codes, then a join that lists its reader configurations. It keeps no state
 * between calls.
 */
package obvatia.bl.uhf;

import obvatia.dal.DbUtils;
import obvatia.dto.uhfconcentrator.ConcentratorRequestDTO;
import obvatia.dto.uhfconcentrator.UhfConcentratorConfigurationResponseDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.peripheralagent.UHFDeviceDTO;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

/** Builds the configuration answer for a UHF concentrator that reports itself. */
@Service
public class UHFConcetratorService {

	/** Error code of a concentrator whose code is not registered. */
	public static final String UNKNOWN_CONCENTRATOR = "UNKNOWN_CONCENTRATOR";

	/**
	 * The configuration of the concentrator with the request's code: its UHF reader configurations
	 * (UHFREADERCONFIGURATION.UHFCONCENTRATOR_ID), whose statuses it reports by their IDs; an error
	 * code when the concentrator is not registered.
	 */
	public UhfConcentratorConfigurationResponseDTO getUhfConcentratorConfiguration(ConcentratorRequestDTO dto) throws ServerArchipelException {
		UhfConcentratorConfigurationResponseDTO response = new UhfConcentratorConfigurationResponseDTO();
		if (DbUtils.queryLong(0, "select count(*) from UHFCONCENTRATOR where CODE = ?", dto.getCode()) == 0) {
			// An unknown code returns here with only the error code set and no reader list.
			response.setErrorCode(UNKNOWN_CONCENTRATOR);
			return response;
		}
		List<UHFDeviceDTO> readers = new ArrayList<>();
		// Ordered by reader configuration ID, so the list comes back ascending; a registered
		// concentrator without readers gets an empty list and no error code.
		for (Object[] row : DbUtils.queryRows("select R.UHFREADERCONFIGURATION_ID, R.DESCRIPTION from UHFREADERCONFIGURATION R "
				+ "join UHFCONCENTRATOR C on C.UHFCONCENTRATOR_ID = R.UHFCONCENTRATOR_ID where C.CODE = ? order by R.UHFREADERCONFIGURATION_ID", dto.getCode())) {
			UHFDeviceDTO reader = new UHFDeviceDTO();
			// The ID column goes through DbUtils.asLong, while the description is cast straight to
			// String.
			reader.setUhfReaderConfigurationID(DbUtils.asLong(row[0]));
			reader.setDescription((String) row[1]);
			readers.add(reader);
		}
		response.setUhfReaderConfigurations(readers);
		return response;
	}
}
