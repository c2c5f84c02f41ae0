/*
 * Exposes the Garment Assistant part of the mobile REST API under /mobile/ga. Each POST handler
 * binds the request body to its own request DTO and reads the Abs-Mobile-Session header. It passes
 * both unchanged to the one injected GaService and returns the GAResponseDTO that the service
 * builds. The controller keeps no state between requests beyond that service reference, so it
 * imposes no order of calls; any sequencing is left to the service and the client.
 */
package obvatia.rest.mobile.controllers;

import obvatia.dto.ga.GAResponseDTO;
import obvatia.dto.ga.request.GACustomerDataRequestDTO;
import obvatia.dto.ga.request.GACustomerProductsRequestDTO;
import obvatia.dto.ga.request.GACustomerUIDataRequestDTO;
import obvatia.dto.ga.request.GALockerRequestDTO;
import obvatia.dto.ga.request.GALoginRequestDTO;
import obvatia.dto.ga.request.GAScanRequestDTO;
import obvatia.rest.controllers.GenericController;
import obvatia.rest.logging.ExcludeFromRestDBLogging;
import obvatia.rest.mobile.service.GaService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/mobile/ga")
@Tag(name = "Garment Assistant")
public class GarmentAssistantController implements GenericController {

    /**
     * Set once by the constructor and shared by every handler, so all Garment Assistant behaviour
     * beyond routing lives behind this reference.
     */
    private final GaService gaService;

    /**
     * Spring uses this sole constructor to inject the service, which lets the field stay final and
     * lets tests build the controller with a stub service.
     */
    public GarmentAssistantController(GaService gaService) {
        this.gaService = gaService;
    }

    /**
     * Answers GET /mobile/ga/v1/testConnection with the literal text OK. It does not touch the
     * service and needs no session header, so a success proves only that the server and this
     * routing respond. Unlike the data endpoints in this class, it carries
     * ExcludeFromRestDBLogging.
     */
    @ExcludeFromRestDBLogging
    @Operation(summary = "Used to check server connection")
    @GetMapping(path = "/v1/testConnection")
    public String testConnection() {
        return "OK";
    }

    /**
     * The full path is the class prefix joined to this mapping,
     * /mobile/ga/v1/loginWebUserAndRetrieveData. The session header is required by default, so
     * Spring rejects a request that lacks it with a 400 before this method runs.
     */
    @Operation(summary = "Used to login and retrieve data for Garment Assistant")
    @PostMapping(path = "/v1/loginWebUserAndRetrieveData") 
    public GAResponseDTO loginWebUserAndRetrieveData(@RequestBody GALoginRequestDTO request, 
                                @RequestHeader("Abs-Mobile-Session") String absMobileSession) {
        return gaService.loginWebUserAndRetrieveDataGA(request, absMobileSession);
    }

    /**
     * Same shape as every POST here: the body and the session header go straight to the service
     * method of the same name. This controller does no validation or error handling of its own.
     */
    @Operation(summary = "Used to refresh customer data for Garment Assistant")
    @PostMapping("/v1/refreshCustomersDataGA")
    public GAResponseDTO refreshCustomersDataGA(
            @RequestBody GACustomerDataRequestDTO request, 
            @RequestHeader("Abs-Mobile-Session") String absMobileSession) {
        return gaService.refreshCustomersDataGA(request, absMobileSession);
    }

    /**
     * The body is bound to GACustomerProductsRequestDTO, so the client's JSON field names must
     * match that DTO for the values to reach the service.
     */
    @Operation(summary = "Used to retrive customer products for Garment Assistant")
    @PostMapping("/v1/customerRetrieveProductsDataGA")
    public GAResponseDTO customerRetrieveProductsDataGA(
            @RequestBody GACustomerProductsRequestDTO request, 
            @RequestHeader("Abs-Mobile-Session") String absMobileSession) {
        return gaService.customerRetrieveProductsDataGA(request, absMobileSession);
    }

    /**
     * The unique-items lookup also returns GAResponseDTO, so clients parse one response type for
     * every Garment Assistant data call.
     */
    @Operation(summary = "Used to retrive unique items data for Garment Assistant")
    @PostMapping("/v1/customerRetrieveUIDataGA")
    public GAResponseDTO customerRetrieveUIDataGA(
            @RequestBody GACustomerUIDataRequestDTO request, 
            @RequestHeader("Abs-Mobile-Session") String absMobileSession) {
        return gaService.customerRetrieveUIDataGA(request, absMobileSession);
    }

    /**
     * Scan uploads return the same GAResponseDTO as the retrieval calls rather than a separate
     * acknowledgement type.
     */
    @Operation(summary = "Used to upload scans for Garment Assistant")
    @PostMapping("/v1/uploadScansGA")
    public GAResponseDTO uploadScansGA(
            @RequestBody GAScanRequestDTO request, 
            @RequestHeader("Abs-Mobile-Session") String absMobileSession) {
        return gaService.uploadScansGA(request, absMobileSession);
    }

    /**
     * Locker data is fetched by POST with a body rather than by GET, consistent with the other
     * endpoints, because each call carries a request DTO alongside the session header.
     */
    @Operation(summary = "Used to retrieve locker data for Garment Assistant")
    @PostMapping("/v1/customerRetrieveLockerDataGA")
    public GAResponseDTO customerRetrieveLockerDataGA(
            @RequestBody GALockerRequestDTO request, 
            @RequestHeader("Abs-Mobile-Session") String absMobileSession) {
        return gaService.customerRetrieveLockerDataGA(request, absMobileSession);
    }
    

}
