/*
 * Builds the soil reception ticket report URL. It puts the weighing transaction ID and the reprint
 * flag, in that order, into the parameters and calls LPSReportURL for the report
 * "SoilReceptionTicket.rpt" on the request's workstation. The DTO is not validated here.
 */
package obvatia.bl.printing.delivery;

import obvatia.bl.MethodObject;
import obvatia.bl.printing.LPSReportURL;
import obvatia.dal.applicationaccess.PDWorkstation;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.printing.dtos.LPSSoilReceptionTicketDTO;
import obvatia.spring.IABSInjectable;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.stereotype.Service;

/** Builds the soil reception ticket report URL from a weighing transaction. */
@Service
public class SoilReceptionTicketPrintingProcessing implements MethodObject, IABSInjectable {

	private PDWorkstation pdWorkstation;

	public String getPDFForSoilReceptionTicket(LPSSoilReceptionTicketDTO dto) throws ServerArchipelException {
		// LinkedHashMap keeps insertion order, so the report engine gets the transaction ID before
		// the reprint flag.
		Map<String, String> parameters = new LinkedHashMap<>();
		parameters.put("{?PARAM_WEIGHINGTRANSACTION_ID}", String.valueOf(dto.getWeighingTransactionID()));
		// String.valueOf on a boolean gives "true" or "false".
		parameters.put("{?PARAM_REPRINT}", String.valueOf(dto.isReprint()));
		return LPSReportURL.getReportURL(pdWorkstation, dto.getWsCode(), "SoilReceptionTicket.rpt", parameters);
	}
}
