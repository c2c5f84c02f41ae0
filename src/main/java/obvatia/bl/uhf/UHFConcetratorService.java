package obvatia.bl.uhf;

import obvatia.dal.DbUtils;
import obvatia.dto.uhfconcentrator.ConcentratorRequestDTO;
import obvatia.dto.uhfconcentrator.UhfConcentratorConfigurationResponseDTO;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Service;

/** Builds the configuration answer for a UHF concentrator that reports itself. */
@Service
public class UHFConcetratorService {

	/** Error code of a concentrator whose code is not registered. */
	public static final String UNKNOWN_CONCENTRATOR = "UNKNOWN_CONCENTRATOR";

	/** The configuration of the concentrator with the request's code: no error code when it is registered. */
	public UhfConcentratorConfigurationResponseDTO getUhfConcentratorConfiguration(ConcentratorRequestDTO dto) throws ServerArchipelException {
		UhfConcentratorConfigurationResponseDTO response = new UhfConcentratorConfigurationResponseDTO();
		if (DbUtils.queryLong(0, "select count(*) from UHFCONCENTRATOR where CODE = ?", dto.getCode()) == 0) {
			response.setErrorCode(UNKNOWN_CONCENTRATOR);
		}
		return response;
	}
}
