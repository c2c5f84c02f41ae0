/*
 * Read-only endpoints for rewash washing processes: one returns them as resources, and the other
 * reports whether any exist. Both run under the class-level transactional annotation, without the
 * doCommit setting used by write endpoints.
 */
package obvatia.rest.client.controllers.garments;

import obvatia.bl.product.WashingProcess;
import obvatia.dal.AbsTransactional;
import obvatia.dal.product.PDWashingProcess;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.WashingProcessResource;
import obvatia.rest.client.mappers.WashingProcessMapper;
import obvatia.rest.controllers.GenericController;

import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/client/washingProcesses")
@AbsTransactional
public class WashingProcessController implements GenericController {

	private PDWashingProcess pdWashingProcess;
	private WashingProcessMapper washingProcessMapper;

	@GetMapping
	public List<WashingProcessResource> getWashingProcessList() throws ServerArchipelException {
		// Only the processes returned by the rewash query are listed, then converted to resources
		// by the mapper.
		List<WashingProcess> washingProcessList = pdWashingProcess.getAllRewashProcesses();
		return washingProcessMapper.getResourcesFromPersistentObjects(washingProcessList);
	}

	@GetMapping("/existsRewashWashingProcess")
	public boolean existsRewashWashingProcess() throws ServerArchipelException {
		// The data layer answers the existence check directly, so a caller can test for rewash
		// processes without fetching the list.
		return pdWashingProcess.existsRewashWashingProcess();
	}

}
