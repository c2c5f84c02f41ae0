/*
 * Exposes the exchange cart assistant mobile API under /mobile/eca. Each handler binds the JSON
 * body to its request DTO and returns whatever EcaService produces. The controller keeps no state
 * between calls beyond the injected service, so any order among login, container scans, counts and
 * cart actions is kept by the client and the service. Four operations share
 * ECAProcessCountsRequestDTO and ECAProcessCountsResponseDTO and differ only in the service method
 * their path selects.
 */
package obvatia.rest.mobile.controllers;

import obvatia.dto.eca.request.ECAAddCartRequestDTO;
import obvatia.dto.eca.request.ECAConsumptionPointListRequestDTO;
import obvatia.dto.eca.request.ECACustomerListRequestDTO;
import obvatia.dto.eca.request.ECADepartmentListRequestDTO;
import obvatia.dto.eca.request.ECALoginRequestDTO;
import obvatia.dto.eca.request.ECAProcessCountsRequestDTO;
import obvatia.dto.eca.request.ECAScanContainerRequestDTO;
import obvatia.dto.eca.response.ECAAddCartResponseDTO;
import obvatia.dto.eca.response.ECAConsumptionPointListResponseDTO;
import obvatia.dto.eca.response.ECACustomerListResponseDTO;
import obvatia.dto.eca.response.ECADepartmentListResponseDTO;
import obvatia.dto.eca.response.ECALoginResponseDTO;
import obvatia.dto.eca.response.ECAProcessCountsResponseDTO;
import obvatia.dto.eca.response.ECAScanContainerResponseDTO;
import obvatia.rest.controllers.GenericController;
import obvatia.rest.logging.ExcludeFromRestDBLogging;
import obvatia.rest.mobile.service.EcaService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = "/mobile/eca")
@Tag(name = "ExchangeCartAssistant")
public class ExchangeCartAssistantController implements GenericController {

    /**
     * Spring supplies this through the only constructor. Being a singleton controller field, it is
     * used by every concurrent request.
     */
    private final EcaService ecaService;


    public ExchangeCartAssistantController(final EcaService ecaService) {
        this.ecaService = ecaService;
    }

    /**
     * Never calls the service, so it reports "OK" regardless of service state. It is the only
     * endpoint here marked ExcludeFromRestDBLogging.
     */
    @ExcludeFromRestDBLogging
    @Operation(summary = "Used to check server connection")
    @GetMapping(path = "/v1/testConnection")
    public String testConnection() {
        return "OK";
    }

    /**
     * All credential handling is done by EcaService.login, and the controller adds nothing to its
     * response.
     */
    @Operation(summary = "Login")
    @PostMapping(path = "/v1/login")
    public ECALoginResponseDTO login(final @RequestBody ECALoginRequestDTO request) {
        return ecaService.login(request);
    }

    @Operation(summary = "Scan Container")
    @PostMapping(path = "/v1/scanContainer")
    public ECAScanContainerResponseDTO scanContainer(final @RequestBody ECAScanContainerRequestDTO request) {
        return ecaService.scanContainer(request);
    }

    /**
     * This request and response pair is reused by createPackingNoteEmptyCountLines, unassignCart
     * and parkCart further down.
     */
    @Operation(summary = "Process Counts")
    @PostMapping(path = "/v1/processCounts")
    public ECAProcessCountsResponseDTO processCounts(final @RequestBody ECAProcessCountsRequestDTO request) {
        return ecaService.processCounts(request);
    }

    @Operation(summary = "Get Customer List")
    @PostMapping(path = "/v1/getCustomerList")
    public ECACustomerListResponseDTO getCustomerList(final @RequestBody ECACustomerListRequestDTO request) {
        return ecaService.getCustomerList(request);
    }

    /**
     * Routing goes by path, so this handler serves /mobile/eca/v1/getDepartmentList and calls
     * getDepartmentList. It shares its Java name with the next handler, which Java allows as an
     * overload because the parameter types differ.
     */
    @Operation(summary = "Get Department List")
    @PostMapping(path = "/v1/getDepartmentList")
    public ECADepartmentListResponseDTO getConsumptionPointList(final @RequestBody ECADepartmentListRequestDTO request) {
        return ecaService.getDepartmentList(request);
    }

    @Operation(summary = "Get Consumption Point List")
    @PostMapping(path = "/v1/getConsumptionPointList")
    public ECAConsumptionPointListResponseDTO getConsumptionPointList(final @RequestBody ECAConsumptionPointListRequestDTO request) {
        return ecaService.getConsumptionPointList(request);
    }

    @Operation(summary = "Add Cart")
    @PostMapping(path = "/v1/addCart")
    public ECAAddCartResponseDTO addCart(final @RequestBody ECAAddCartRequestDTO request) {
        return ecaService.addCart(request);
    }

    /**
     * createPackingNoteEmptyCountLines, unassignCart and parkCart all accept the same body shape
     * as processCounts. Posting one ECAProcessCountsRequestDTO to /mobile/eca/v1/parkCart instead
     * of /mobile/eca/v1/unassignCart changes only which service operation runs.
     */
    @Operation(summary = "Create Packing Note")
    @PostMapping(path = "/v1/createPackingNoteEmptyCountLines")
    public ECAProcessCountsResponseDTO createPackingNoteEmptyCountLines(final @RequestBody ECAProcessCountsRequestDTO request) {
        return ecaService.createPackingNoteEmptyCountLines(request);
    }

    @Operation(summary = "Unassign Cart")
    @PostMapping(path = "/v1/unassignCart")
    public ECAProcessCountsResponseDTO unassignCart(final @RequestBody ECAProcessCountsRequestDTO request) {
        return ecaService.unassignCart(request);
    }

    @Operation(summary = "Park Cart")
    @PostMapping(path = "/v1/parkCart")
    public ECAProcessCountsResponseDTO parkCart(final @RequestBody ECAProcessCountsRequestDTO request) {
        return ecaService.parkCart(request);
    }
}
