/*
 * Exposes the Route Assistant endpoints under /mobile/ra for the Android client: a connectivity
 * check, a bulk download, route upload, marking routes as exported, and synchronization of
 * delivery point images, contact data and mat carry units. Each POST binds its body to a request
 * type, requires the Abs-Mobile-Session header, and returns whatever the injected RaService
 * produces. Two handlers return plain String rather than a DTO.
 */
package obvatia.rest.mobile.controllers;

import obvatia.dto.ra.ContactDataSyncRequest;
import obvatia.dto.ra.ContactDataSyncResponse;
import obvatia.dto.ra.DeliveryPointImagesSynchronizeRequest;
import obvatia.dto.ra.DeliveryPointImagesSynchronizeResponse;
import obvatia.dto.ra.LoadMCUAsExtraUnitResponse;
import obvatia.dto.ra.LoadMatCarryUnitAsExtraUnitRequest;
import obvatia.dto.ra.MobileDeviceDataDTO;
import obvatia.dto.ra.request.DownloadRequestDTO;
import obvatia.dto.ra.request.MarkRoutesAsExportedRequestDTO;
import obvatia.dto.ra.request.UploadRequestDTO;
import obvatia.rest.controllers.GenericController;
import obvatia.rest.logging.ExcludeFromRestDBLogging;
import obvatia.rest.mobile.service.RaService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/mobile/ra")
@Tag(name = "Route Assistant Android")
public class RouteAssistantController implements GenericController {

    /**
     * Final reference set by the constructor; every endpoint except testConnection goes through
     * it.
     */
    private final RaService raService;

    public RouteAssistantController(RaService raService) {
        this.raService = raService;
    }

    /**
     * GET /mobile/ra/v1/testConnection returns OK with no service call and no session header, so
     * it checks only that the server and routing respond.
     */
    @ExcludeFromRestDBLogging
    @Operation(summary = "Used to check server connection")
    @GetMapping("/v1/testConnection")
    public String testConnection() {
        return "OK";
    }

    /**
     * The full data set for the device is built by the service and serialized as
     * MobileDeviceDataDTO. Writing value = for the header name behaves exactly like the shorter
     * form used in the other controllers, so the header is still required.
     */
    @Operation(summary = "Used to download all data for Route Assistant")
    @PostMapping("/v1/downloadAllData")
    public MobileDeviceDataDTO downloadAllData(@RequestBody DownloadRequestDTO download,
                                               @RequestHeader(value = "Abs-Mobile-Session") String absMobileSession) {

        return raService.downloadAllData(download, absMobileSession);

    }

    /**
     * The String returned by the service is written as the raw response body rather than as a JSON
     * object, so clients must read the result as plain text.
     */
    @Operation(summary = "Used to upload route data for Route Assistant")
    @PostMapping("/v1/uploadRouteData")
    public String uploadRouteData(@RequestBody UploadRequestDTO uploadRequestDto,
                                  @RequestHeader(value = "Abs-Mobile-Session") String absMobileSession) {

        return raService.uploadRouteData(uploadRequestDto, absMobileSession);

    }

    /**
     * Also returns a plain String. Resolves to /mobile/ra/v1/markRoutesAsExportedToPDA.
     */
    @Operation(summary = "Used to mark downloaded routes as exported for Route Assistant")
    @PostMapping("/v1/markRoutesAsExportedToPDA")
    public String markRoutesAsExportedToPDA(@RequestBody MarkRoutesAsExportedRequestDTO dto,
                                            @RequestHeader(value = "Abs-Mobile-Session") String absMobileSession) {

        return raService.markRoutesAsExportedToPDA(dto, absMobileSession);

    }

    /**
     * Image synchronization has its own request and response types. The whole request object, with
     * whatever image payload it carries, is bound from the body before the service is called.
     */
    @Operation(summary = "Used to synchronize delivery point images for Route Assistant")
    @PostMapping("/v1/synchronizeDeliveryPointImages")
    public DeliveryPointImagesSynchronizeResponse synchronizeDeliveryPointImages(@RequestBody DeliveryPointImagesSynchronizeRequest deliveryPointImagesSynchronizeRequest,
                                                                                 @RequestHeader(value = "Abs-Mobile-Session") String absMobileSession) {

        return raService.synchronizeDeliveryPointImages(deliveryPointImagesSynchronizeRequest, absMobileSession);

    }

    /**
     * Loads mat carry units as extra units through the service and returns its
     * LoadMCUAsExtraUnitResponse. The response type name abbreviates what the request type spells
     * out.
     */
    @Operation(summary = "Used to load mat carry units as extra units for Route Assistant")
    @PostMapping("/v1/loadMatCarryUnitAsExtraUnit")
    public LoadMCUAsExtraUnitResponse loadMatCarryUnitAsExtraUnit(@RequestBody LoadMatCarryUnitAsExtraUnitRequest loadMatCarryUnitAsExtraUnitRequest,
                                                                  @RequestHeader(value = "Abs-Mobile-Session") String absMobileSession) {

        return raService.loadMatCarryUnitAsExtraUnit(loadMatCarryUnitAsExtraUnitRequest, absMobileSession);

    }

    /**
     * Contact synchronization follows the same pattern: the body and the required session header
     * go straight to the service, and its ContactDataSyncResponse is returned unchanged.
     */
    @Operation(summary = "Used to synchronize contact data for Route Assistant")
    @PostMapping("/v1/synchronizeContactData")
    public ContactDataSyncResponse synchronizeContactData(@RequestBody ContactDataSyncRequest contactDataSyncRequest,
                                                         @RequestHeader(value = "Abs-Mobile-Session") String absMobileSession) {

        return raService.synchronizeContactData(contactDataSyncRequest, absMobileSession);

    }

}
