/*
 * Exposes the Linen Assistant endpoints of the mobile REST API under /mobile/la: a login call, a
 * set of customer data retrievals, uploads of counts, scans, occupancy levels and product sequence
 * changes, and an internet order lookup. Every POST binds its body to a dedicated request DTO,
 * requires the Abs-Mobile-Session header, and delegates in one line to the injected LaService.
 * Only customerRetrieveInternetOrderDataLA returns a different type; every other handler returns
 * LAResponseDTO. The controller holds no per-request state, so any ordering between login,
 * retrieval and upload calls is enforced, if at all, by the service.
 */
package obvatia.rest.mobile.controllers;

import obvatia.dto.la.LAInternetOrderRequestDTO;
import obvatia.dto.la.LAInternetOrderResponseDTO;
import obvatia.dto.la.LAResponseDTO;
import obvatia.dto.la.request.LACustomerDeliveryDataRequestDTO;
import obvatia.dto.la.request.LACustomerProductRequestDTO;
import obvatia.dto.la.request.LACustomerReplSchRequestDTO;
import obvatia.dto.la.request.LACustomerUIDataRequestDTO;
import obvatia.dto.la.request.LADepartmentRequestDTO;
import obvatia.dto.la.request.LALoginRequestDTO;
import obvatia.dto.la.request.LAPlpdRequestDTO;
import obvatia.dto.la.request.LARefreshCustomersRequestDTO;
import obvatia.dto.la.request.LAUploadCountsRequestDTO;
import obvatia.dto.la.request.LAUploadOccLevelsRequestDTO;
import obvatia.dto.la.request.LAUploadProductSeqChangesRequestDTO;
import obvatia.dto.la.request.LAUploadScanRequestDTO;
import obvatia.rest.controllers.GenericController;
import obvatia.rest.logging.ExcludeFromRestDBLogging;
import obvatia.rest.mobile.service.LaService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/mobile/la")
@Tag(name = "Linen Assistant")
public class LinenAssistantController implements GenericController {

    /**
     * The single collaborator, set in the constructor and shared by every request thread, so this
     * class adds only routing and binding on top of it.
     */
    private final LaService laService;

    /**
     * Spring injects LaService through this sole constructor, which keeps the field final.
     */
    public LinenAssistantController(LaService laService) {
        this.laService = laService;
    }

    /**
     * GET /mobile/la/v1/testConnection returns OK directly, without the service or a session
     * header, so it proves only that the server and routing answer.
     */
    @ExcludeFromRestDBLogging
    @Operation(summary = "Used to check server connection")
    @GetMapping(path = "/v1/testConnection")
    public String testConnection() {
        return "OK";
    }

    /**
     * Unlike the Garment Assistant login, this login endpoint is marked ExcludeFromRestDBLogging,
     * as the connectivity check is. Its mapping resolves to
     * /mobile/la/v1/loginWebUserAndRetrieveData.
     */
    @ExcludeFromRestDBLogging
    @Operation(summary = "Used to login and retrieve data for Linen Assistant")
    @PostMapping(path = "/v1/loginWebUserAndRetrieveData") 
    public LAResponseDTO loginWebUserAndRetrieveData(@RequestBody LALoginRequestDTO loginRequestDto,
                                                              @RequestHeader("Abs-Mobile-Session") String absMobileSession) {

        return laService.loginWebUserAndRetrieveData(loginRequestDto, absMobileSession);
    }

    /**
     * Paths in this class mostly end in LA, for example /mobile/la/v1/customerRetrieveUIDataLA.
     * The mapping string, not the Java method name, is what clients call.
     */
    @Operation(summary = "Used to retrive unique items data for Linen Assistant")
    @PostMapping("/v1/customerRetrieveUIDataLA")
    public LAResponseDTO customerRetrieveUIDataLA(@RequestBody LACustomerUIDataRequestDTO laCustomerUIDataRequestDto, 
                                                @RequestHeader("Abs-Mobile-Session") String absMobileSession) {
        return laService.customerRetrieveUIDataLA(laCustomerUIDataRequestDto, absMobileSession);
    }

    /**
     * The body is bound to LACustomerProductRequestDTO and passed on without checks. A body whose
     * fields do not match leaves the unmatched DTO fields unset for the service to handle.
     */
    @Operation(summary = "Used to retrive customer products data for Linen Assistant")
    @PostMapping("/v1/customerRetrieveProductsDataLA")
    public LAResponseDTO customerRetrieveProductsDataLA(@RequestBody LACustomerProductRequestDTO dto, 
            @RequestHeader("Abs-Mobile-Session") String absMobileSession) {
        return laService.customerRetrieveProductsDataLA(dto, absMobileSession);
    }

    /**
     * The department lookup follows the same pattern: the body and the session header go straight
     * to the service method of the same name.
     */
    @Operation(summary = "Used to retrive deparments data for Linen Assistant")
    @PostMapping("/v1/customerRetrieveDepartmentDataLA")
    public LAResponseDTO customerRetrieveDepartmentDataLA(@RequestBody LADepartmentRequestDTO request,
                                                                @RequestHeader("Abs-Mobile-Session") String absMobileSession) {
        return laService.customerRetrieveDepartmentDataLA(request, absMobileSession);
    }

    /**
     * Resolves to /mobile/la/v1/customerRetrievePLPDDataLA. The upper-case PLPD in the path must
     * be sent exactly, because Spring path matching is case-sensitive by default.
     */
    @Operation(summary = "Used to retrive PLPD data for Linen Assistant")
    @PostMapping("/v1/customerRetrievePLPDDataLA")
    public LAResponseDTO customerRetrievePLPDDataLA(@RequestBody LAPlpdRequestDTO request, 
                                    @RequestHeader("Abs-Mobile-Session") String absMobileSession){
        return laService.customerRetrievePLPDDataLA(request, absMobileSession);
    }

    /**
     * The refresh call uses its own LARefreshCustomersRequestDTO rather than the login DTO, so a
     * client can refresh customer data by itself through this endpoint.
     */
    @Operation(summary = "Used to refresh Customer data for Linen Assistant")
    @PostMapping("/v1/refreshCustomersDataLA")
    public LAResponseDTO refreshCustomersDataLA(@RequestBody LARefreshCustomersRequestDTO request, 
            @RequestHeader("Abs-Mobile-Session") String absMobileSession) {
        return laService.refreshCustomersDataLA(request, absMobileSession);
    }

    /**
     * Counts upload. Like every upload here, it answers with LAResponseDTO rather than an empty
     * body, so the client reads the outcome from the same response type as the retrievals.
     */
    @Operation(summary = "Used to upload counts for Linen Assistant")
    @PostMapping("/v1/uploadCountsLA")
    public LAResponseDTO uploadCountsLA(@RequestBody LAUploadCountsRequestDTO request, 
            @RequestHeader("Abs-Mobile-Session") String absMobileSession) {
        return laService.uploadCountsLA(request, absMobileSession);
    }

    /**
     * The method name ends in LAv while the path is /mobile/la/v1/uploadScansLA. Clients see only
     * the path, so the Java name can change without breaking them, but the mapping string cannot.
     */
    @Operation(summary = "Used to upload scans for Linen Assistant")
    @PostMapping("/v1/uploadScansLA")
    public LAResponseDTO uploadScansLAv(@RequestBody LAUploadScanRequestDTO request, 
            @RequestHeader("Abs-Mobile-Session") String absMobileSession) {
        return laService.uploadScansLA(request, absMobileSession);
    }

    /**
     * Occupancy levels are uploaded through a dedicated DTO and passed to the service unchanged.
     */
    @Operation(summary = "Used to upload occupancy levels for Linen Assistant")
    @PostMapping("/v1/uploadOccLevelsLA")
    public LAResponseDTO uploadOccLevelsLA(@RequestBody LAUploadOccLevelsRequestDTO request, 
            @RequestHeader("Abs-Mobile-Session") String absMobileSession) {
        return laService.uploadOccLevelsLA(request, absMobileSession);
    }

    /**
     * The path abbreviates the operation as uploadProdSeqChgsLA, and the service method uses the
     * same short name, so searches for the endpoint should use that form.
     */
    @Operation(summary = "Used to upload product sequence changes for Linen Assistant")
    @PostMapping("/v1/uploadProdSeqChgsLA")
    public LAResponseDTO uploadProdSeqChgsLA(@RequestBody LAUploadProductSeqChangesRequestDTO request, 
            @RequestHeader("Abs-Mobile-Session") String absMobileSession) {
        return laService.uploadProdSeqChgsLA(request, absMobileSession);
    }

    /**
     * Replenishment schedule data is fetched by POST because the selection criteria travel in
     * LACustomerReplSchRequestDTO rather than in query parameters.
     */
    @Operation(summary = "Used to retrieve customer replenishment schedule data for Linen Assistant")
    @PostMapping("/v1/customerRetrieveReplSchedDataLA")
    public LAResponseDTO customerRetrieveReplSchedDataLA(@RequestBody LACustomerReplSchRequestDTO request,
                                     @RequestHeader("Abs-Mobile-Session") String absMobileSession) {
        return laService.customerRetrieveReplSchedDataLA(request, absMobileSession);
    }

    /**
     * Delivery data retrieval follows the same delegation pattern, with the session header
     * required before the service is reached.
     */
    @Operation(summary = "Used to retrieve customer delivery data for Linen Assistant")
    @PostMapping("/v1/customerRetrieveDeliveryDataLA")
    public LAResponseDTO customerRetrieveDeliveryDataLA(@RequestBody LACustomerDeliveryDataRequestDTO request, 
                                                       @RequestHeader("Abs-Mobile-Session") String absMobileSession) {
        return laService.customerRetrieveDeliveryDataLA(request, absMobileSession);
    }
    
    /**
     * The only handler with its own request and response pair, LAInternetOrderRequestDTO and
     * LAInternetOrderResponseDTO, which live outside the request subpackage the other DTOs come
     * from; clients must parse this response differently from LAResponseDTO.
     */
    @Operation(summary = "Used to retrieve internet order data that was modified in web application or by another user")
    @PostMapping("/v1/customerRetrieveInternetOrderDataLA")
    public LAInternetOrderResponseDTO customerRetrieveInternetOrderDataLA(@RequestBody LAInternetOrderRequestDTO request, 
                                                        @RequestHeader("Abs-Mobile-Session") String absMobileSession) {
        return laService.customerRetrieveInternetOrderDataLA(request, absMobileSession);
    }


}
