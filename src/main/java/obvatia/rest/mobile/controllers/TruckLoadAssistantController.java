/*
 * Exposes the truck load assistant's mobile HTTP API under /mobile/tla, and every handler is a
 * one-line pass-through to the injected TlaService. The connection check is a GET that answers
 * with the literal text OK. Every other endpoint is a POST: its JSON body is bound to a request
 * DTO, and the DTO the service returns is serialized back as the response. The controller holds no
 * state except the service reference, and it checks neither the session nor the order of calls.
 */
package obvatia.rest.mobile.controllers;

import obvatia.dto.rest.RestSessionLogOutDTO;
import obvatia.dto.tla.request.TLAFinishTruckLoadingRequestDTO;
import obvatia.dto.tla.request.TLAIdentifyRouteRequestDTO;
import obvatia.dto.tla.request.TLALoginRequestDTO;
import obvatia.dto.tla.request.TLAMarkReadyForTransferRequestDTO;
import obvatia.dto.tla.request.TLAMergeContainersRequestDTO;
import obvatia.dto.tla.request.TLAProcessScanRequestDTO;
import obvatia.dto.tla.request.TLARouteInfoRequestDTO;
import obvatia.dto.tla.request.TLAScanIDRequestDTO;
import obvatia.dto.tla.request.TLAStopDetailsRequestDTO;
import obvatia.dto.tla.request.TLATruckIdentificationRequestDTO;
import obvatia.dto.tla.request.TLATruckLoadingInfoRequestDTO;
import obvatia.dto.tla.request.TLAUnprocessIDCodeForTruckLoadingRequestDTO;
import obvatia.dto.tla.request.TLAValidateFinishTruckLoadingRequestDTO;
import obvatia.dto.tla.response.TLAFinishTruckLoadingResponseDTO;
import obvatia.dto.tla.response.TLAIdentifyRouteResponseDTO;
import obvatia.dto.tla.response.TLALoginResponseDTO;
import obvatia.dto.tla.response.TLAMarkReadyForTransferResponseDTO;
import obvatia.dto.tla.response.TLAMergeContainersResponseDTO;
import obvatia.dto.tla.response.TLAProcessScanResponseDTO;
import obvatia.dto.tla.response.TLARouteInfoResponseDTO;
import obvatia.dto.tla.response.TLAScanIDResponseDTO;
import obvatia.dto.tla.response.TLAStopDetailsResponseDTO;
import obvatia.dto.tla.response.TLATruckIdentificationResponseDTO;
import obvatia.dto.tla.response.TLATruckLoadingInfoResponseDTO;
import obvatia.dto.tla.response.TLAUnprocessIDCodeForTruckLoadingResponseDTO;
import obvatia.dto.tla.response.TLAValidateFinishTruckLoadingResponseDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.controllers.GenericController;
import obvatia.rest.logging.ExcludeFromRestDBLogging;
import obvatia.rest.mobile.service.TlaService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Each full route is the class prefix /mobile/tla joined with the method path, for example
 * /mobile/tla/v1/login. The Tag groups all these operations under one heading in the generated
 * OpenAPI docs.
 */
@RestController
@RequestMapping("/mobile/tla")
@Tag(name = "Truck Load Assistant Android app")
public class TruckLoadAssistantController implements GenericController {

    /**
     * This is the only dependency, final and assigned once in the constructor. Each endpoint below
     * calls exactly one method on it and returns that result unchanged.
     */
    private final TlaService tlaService;

    public TruckLoadAssistantController(TlaService tlaService)
    {
        this.tlaService = tlaService;
    }

    /**
     * It never touches TlaService, so it answers OK even when login or later calls would fail. It
     * only shows that the HTTP path to this server is reachable.
     */
    @ExcludeFromRestDBLogging
    @Operation(summary = "Used to check server connection")
    @GetMapping(path = "/v1/testConnection")
    public String testConnection() {
        return "OK";
    }

    @Operation(summary = "Login using system user, password and plant code")
    @PostMapping(path = "/v1/login")
    public TLALoginResponseDTO login(@RequestBody TLALoginRequestDTO tlaLoginRequestDTO) {
        return tlaService.login(tlaLoginRequestDTO);
    }

    /**
     * It takes and returns the same DTO type, so the client sends its session details and gets
     * back an object of that same type from the service.
     */
    @Operation(summary = "Logout call, to terminate the server session of the currently logged in system user")
    @PostMapping(path = "/v1/logout")
    public RestSessionLogOutDTO logout(@RequestBody RestSessionLogOutDTO restSessionLogOutDTO) {
        return tlaService.logout(restSessionLogOutDTO);
    }

    @Operation(summary = "Called with a packing note number or container ID, to identify the route for which the containers will be loaded into truck")
    @PostMapping(path = "/v1/scanIdentifyRoute")
    public TLAIdentifyRouteResponseDTO scanIdentifyRoute(@RequestBody TLAIdentifyRouteRequestDTO tlaIdentifyRouteRequestDTO) {
        return tlaService.scanIdentifyRoute(tlaIdentifyRouteRequestDTO);
    }

    @Operation(summary = "Retrieves route information details for a certain route control")
    @PostMapping(path = "/v1/getRouteInfo")
    public TLARouteInfoResponseDTO getRouteInfo(@RequestBody TLARouteInfoRequestDTO tlaRouteInfoRequestDTO) {
        return tlaService.getRouteInfo(tlaRouteInfoRequestDTO);
    }

    @Operation(summary = "Used to retrieve containers and their status, stop details, current truck capacity, and other truck loading information")
    @PostMapping(path = "/v1/getTruckLoadingInfo")
    public TLATruckLoadingInfoResponseDTO getTruckLoadingInfo(@RequestBody TLATruckLoadingInfoRequestDTO tlaTruckLoadingInfoRequestDTO) {
        return tlaService.getTruckLoadingInfo(tlaTruckLoadingInfoRequestDTO);
    }

    /**
     * Scanning and the processIDCodeForTruckLoading endpoint below are separate routes with
     * separate DTOs. This layer does not link them, so a client can call either one without the
     * other.
     */
    @Operation(summary = "Used to validate a scanned ID for truck loading process")
    @PostMapping(path = "/v1/scanIDCodeForTruckLoading")
    public TLAScanIDResponseDTO scanIDCodeForTruckLoading(@RequestBody TLAScanIDRequestDTO tlaScanIDRequestDTO) {
        return tlaService.scanIDCodeForTruckLoading(tlaScanIDRequestDTO);
    }

    @Operation(summary = "Used to process a valid packing note number or container for truck loading process")
    @PostMapping(path = "/v1/processIDCodeForTruckLoading")
    public TLAProcessScanResponseDTO processIDCodeForTruckLoading(@RequestBody TLAProcessScanRequestDTO processScanRequestDTO) {
        return tlaService.processIDCodeForTruckLoading(processScanRequestDTO);
    }

    @Operation(summary = "Service call for merging the scanned container")
    @PostMapping(path = "/v1/mergeContainers")
    public TLAMergeContainersResponseDTO mergeContainers(@RequestBody TLAMergeContainersRequestDTO mergeContainersRequestDTO) {
        return tlaService.mergeContainers(mergeContainersRequestDTO);
    }

    @Operation(summary = "Used to retrieve containers or packing notes for a certain customer")
    @PostMapping(path = "/v1/getStopDetails")
    public TLAStopDetailsResponseDTO getStopDetails(@RequestBody TLAStopDetailsRequestDTO tlaStopDetailsRequestDTO) {
        return tlaService.getStopDetails(tlaStopDetailsRequestDTO);
    }

    /**
     * The validateFinishTruckLoading route further down is independent of this one. Nothing at
     * this layer makes validation run before finishing.
     */
    @Operation(summary = "Update the status of the truck loading process to 'finished'")
    @PostMapping(path = "/v1/finishTruckLoading")
    public TLAFinishTruckLoadingResponseDTO finishTruckLoading(@RequestBody TLAFinishTruckLoadingRequestDTO finishTruckLoadingRequestDTO) {
        return tlaService.finishTruckLoading(finishTruckLoadingRequestDTO);
    }

    @Operation(summary = "Service call to process the truck identification barcode for starting the truck loading process")
    @PostMapping(path = "/v1/scanTruckIdentificationBarcode")
    public TLATruckIdentificationResponseDTO scanTruckIdentificationBarcode(@RequestBody TLATruckIdentificationRequestDTO tlaTruckIdentificationRequestDTO) {
        return tlaService.scanTruckIdentificationBarcode(tlaTruckIdentificationRequestDTO);
    }

    @Operation(summary ="Service call to mark a route control as ready for transfer")
    @PostMapping(path = "/v1/markReadyForTransfer")
    public TLAMarkReadyForTransferResponseDTO markReadyForTransfer(@RequestBody TLAMarkReadyForTransferRequestDTO tlaMarkReadyForTransferRequestDTO) {
        return tlaService.markReadyForTransfer(tlaMarkReadyForTransferRequestDTO);
    }

    @PostMapping(path = "/v1/validateFinishTruckLoading")
    public TLAValidateFinishTruckLoadingResponseDTO validateFinishTruckLoading(@RequestBody TLAValidateFinishTruckLoadingRequestDTO request) {
        return tlaService.validateFinishTruckLoading(request);
    }

    /**
     * This is the only handler that declares a checked exception. A ServerArchipelException from
     * the service is not caught here; it propagates to Spring's exception handling instead of
     * becoming a response DTO.
     */
    @PostMapping(path = "/v1/unprocessIDCodeForTruckLoading")
    public TLAUnprocessIDCodeForTruckLoadingResponseDTO unprocessIDCodeForTruckLoading(@RequestBody TLAUnprocessIDCodeForTruckLoadingRequestDTO request) throws ServerArchipelException {
        return tlaService.unprocessIDCodeForTruckLoading(request);
    }
}
