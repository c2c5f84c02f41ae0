/*
 * Serves the CI tag mobile API under /mobile/ci: a GET connection probe, plus two POST calls that
 * pass a JSON body and the Abs-Mobile-Session header to CITagService and return its DTO unchanged.
 */
package obvatia.rest.mobile.controllers;

import obvatia.dto.si.SIClientItemDTO;
import obvatia.dto.si.SIWebUserDTO;
import obvatia.dto.si.request.LoginRequestDTO;
import obvatia.dto.si.request.RetrieveClientItemRequestDTO;
import obvatia.rest.controllers.GenericController;
import obvatia.rest.logging.ExcludeFromRestDBLogging;
import obvatia.rest.mobile.service.CITagService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path= "/mobile/ci")
@Tag(name = "CI Tag")
public class CITagController implements GenericController {

    /**
     * Injected once through the constructor and shared by all requests. Session context arrives
     * per call in the header, not in this class.
     */
    private final CITagService ciTagService;


    public CITagController(final CITagService ciTagService) {
        this.ciTagService = ciTagService;
    }

    @ExcludeFromRestDBLogging
    @Operation(summary = "Used to check server connection")
    @GetMapping(path = "/v1/testConnection")
    public String testConnection(){
        return "OK";
    }

    @Operation(summary = "Used to login")
    @PostMapping(path = "/v1/loginWebUser")
    public SIWebUserDTO loginWebUser(@RequestBody final LoginRequestDTO request, @RequestHeader("Abs-Mobile-Session") final String absMobileSession) {
    	return ciTagService.loginWebUserSI(request, absMobileSession);
    }

    @PostMapping(path = "/v1/retrieveClientItem")
    public SIClientItemDTO retrieveClientItem(@RequestBody final RetrieveClientItemRequestDTO request, @RequestHeader("Abs-Mobile-Session") final String absMobileSession) {
        return ciTagService.retrieveClientItem(request, absMobileSession);
    }
}
