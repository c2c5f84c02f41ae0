/*
 * Serves the screen layout for a dialog: a GET with a dialog code loads the matching screen
 * template through the scan service and returns it mapped to a resource. The endpoint sets no
 * doCommit, so only the class-level transactional annotation applies to it.
 */
package obvatia.rest.client.controllers.scan;

import obvatia.bl.scan.ScanService;
import obvatia.bl.scan.ScreenTemplate;
import obvatia.dal.AbsTransactional;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.scan.ScreenTemplateResource;
import obvatia.rest.client.mappers.ScreenTemplateMapper;
import obvatia.rest.controllers.GenericController;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/client/screenTemplates")
@AbsTransactional
public class ScreenTemplateController implements GenericController {

	private ScanService scanService;
	
	private ScreenTemplateMapper screenTemplateMapper;
	
	@GetMapping
	public ScreenTemplateResource getScreenTemplateForScreenFunction(@RequestParam String dialogCode) throws ServerArchipelException {
		ScreenTemplate screenTemplate = scanService.getScreenComponentsForDialogCode(dialogCode);
		return screenTemplateMapper.getResourceFromPO(screenTemplate);
	}
	
}
