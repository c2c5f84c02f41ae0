/*
 * Receives wearer inventory requests: one paged read and a set of writes. The writes add an
 * inventory, change product and size, exchange size or style, raise or lower the maximum
 * inventory, change end dates or modifications, and reactivate. The controller neither validates
 * nor alters any body or parameter before the service sees it. Adding answers 201 and the other
 * writes 200. Only increaseWearerInventory returns a type other than GatewayResponseDTO.
 */
package obvatia.rest.gateway.controllers;

import obvatia.dal.AbsTransactional;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.controllers.GenericController;
import obvatia.rest.exception.RestWebServicesException;
import obvatia.rest.gateway.dtos.DecreaseWearerInventoryRequestDTO;
import obvatia.rest.gateway.dtos.GatewayResponseDTO;
import obvatia.rest.gateway.dtos.IncreaseWearerInventoryRequestDTO;
import obvatia.rest.gateway.dtos.IncreaseWearerInventoryResponseDTO;
import obvatia.rest.gateway.dtos.PaginableList;
import obvatia.rest.gateway.dtos.PaginationRequestParamDTO;
import obvatia.rest.gateway.dtos.ProductSizeChangeRequestDTO;
import obvatia.rest.gateway.dtos.ReactivateWearerInventoryDTO;
import obvatia.rest.gateway.dtos.SizeStyleExchangeRequestDTO;
import obvatia.rest.gateway.dtos.WearerInventoryDTO;
import obvatia.rest.gateway.dtos.WearerInventoryEndDateRequestDTO;
import obvatia.rest.gateway.dtos.WearerInventoryInfoRequestDTO;
import obvatia.rest.gateway.dtos.WearerInventoryModificationRequestDTO;
import obvatia.rest.gateway.service.WearerInventoryService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import java.sql.Timestamp;
import java.time.LocalDateTime;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Gateway endpoints of the wearer inventories under /gateway/wearerInventories: each calls one
 * entry method of WearerInventoryService; writes override the class-level transaction to commit.
 */
@RestController
@AbsTransactional
@RequestMapping("/gateway/wearerInventories")
public class WearerInventoryController implements GenericController {

    private WearerInventoryService wearerInventoryService;

    /**
     * The service receives a new WearerInventoryInfoRequestDTO with nothing set here, so the
     * client controls only sinceTimestamp, cursor and limit; when none is given they are the
     * default timestamp, 0 and 500. Unlike the other controllers' list reads, this one declares
     * ServerArchipelException, which propagates out unhandled.
     */
    @Operation(summary = "Get new or modified wearer inventories since {sinceTimestamp}")
    @GetMapping
    public ResponseEntity<PaginableList<WearerInventoryDTO>> getWearerInventories(@RequestParam(defaultValue = "1970-01-01T01:00:00.000") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) LocalDateTime sinceTimestamp,
                                                                                  @Parameter(name = "cursor", description = "Last cursor value returned Ex: cursor=2534") @RequestParam(defaultValue = "0") long cursor,
                                                                                  @Parameter(name = "limit", description = "Number of returned records per page, Ex: limit=100. When missing, the default value is 500") @RequestParam(defaultValue = "500") int limit) throws ServerArchipelException {
        return new ResponseEntity<>(wearerInventoryService.getWearerInventories(new PaginationRequestParamDTO(cursor, Timestamp.valueOf(sinceTimestamp), limit), new WearerInventoryInfoRequestDTO()), HttpStatus.OK);
    }

    /**
     * The body type is WearerInventoryDTO, the same type the list read returns, so a record from
     * getWearerInventories has the shape this endpoint takes.
     */
    @Operation(summary = "Add a wearer inventory with its modifications to a wearer")
    @PostMapping
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> addWearerInventory(@RequestBody WearerInventoryDTO request) throws ServerArchipelException, RestWebServicesException {
        return new ResponseEntity<>(wearerInventoryService.addWearerInventory(request), HttpStatus.CREATED);
    }

    /**
     * The request goes on unchanged and the service's GatewayResponseDTO comes back with 200.
     * productSizeChange and sizeStyleExchange differ only in sub-path, request type and service
     * method.
     */
    @Operation(summary = "Change the product and size of a wearer inventory by a replacement work order")
    @PatchMapping("/productSizeChange")
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> productSizeChange(@RequestBody ProductSizeChangeRequestDTO request) throws ServerArchipelException, RestWebServicesException {
        return new ResponseEntity<>(wearerInventoryService.productSizeChange(request), HttpStatus.OK);
    }

    @Operation(summary = "Exchange the size or style of a wearer inventory by a replacement work order")
    @PatchMapping("/sizeStyleExchange")
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> sizeStyleExchange(@RequestBody SizeStyleExchangeRequestDTO request) throws ServerArchipelException, RestWebServicesException {
        return new ResponseEntity<>(wearerInventoryService.sizeStyleExchange(request), HttpStatus.OK);
    }

    /**
     * The only write here that returns IncreaseWearerInventoryResponseDTO, so /increase answers
     * with a different shape from /decrease.
     */
    @Operation(summary = "Increase the maximum inventory of a wearer inventory")
    @PatchMapping("/increase")
    @AbsTransactional(doCommit = true)
    public ResponseEntity<IncreaseWearerInventoryResponseDTO> increaseWearerInventory(@RequestBody IncreaseWearerInventoryRequestDTO request) throws ServerArchipelException, RestWebServicesException {
        return new ResponseEntity<>(wearerInventoryService.increaseWearerInventory(request), HttpStatus.OK);
    }

    /**
     * The body is not inspected here; primitive fields left out of it reach the service as 0.
     */
    @Operation(summary = "Decrease the maximum inventory of a wearer inventory")
    @PatchMapping("/decrease")
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> decreaseWearerInventory(@RequestBody DecreaseWearerInventoryRequestDTO request) throws ServerArchipelException, RestWebServicesException {
        return new ResponseEntity<>(wearerInventoryService.decreaseWearerInventory(request), HttpStatus.OK);
    }

    /**
     * The controller sets no dates itself; every value the service uses comes from the
     * WearerInventoryEndDateRequestDTO body.
     */
    @Operation(summary = "Change the end date of wearer inventories of a wearer employment")
    @PatchMapping("/endDate")
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> wearerInventoryEndDateChange(@RequestBody WearerInventoryEndDateRequestDTO request) throws ServerArchipelException, RestWebServicesException {
        return new ResponseEntity<>(wearerInventoryService.wearerInventoryEndDateChange(request), HttpStatus.OK);
    }

    /**
     * The controller sets no end date itself; the service decides it from the
     * ReactivateWearerInventoryDTO body.
     */
    @Operation(summary = "Reactivate an ended wearer inventory until the end date of its wearer")
    @PatchMapping("/reactivate")
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> reactivateWearerInventory(@RequestBody ReactivateWearerInventoryDTO request) throws ServerArchipelException, RestWebServicesException {
        return new ResponseEntity<>(wearerInventoryService.reactivateWearerInventory(request), HttpStatus.OK);
    }

    /**
     * WearerInventoryModificationRequestDTO is used by no other endpoint here; the service result
     * is returned with 200.
     */
    @Operation(summary = "Change the modifications of wearer inventories of a wearer employment")
    @PatchMapping("/modifications")
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> wearerInventoryModificationChange(@RequestBody WearerInventoryModificationRequestDTO request) throws ServerArchipelException, RestWebServicesException {
        return new ResponseEntity<>(wearerInventoryService.wearerInventoryModificationChange(request), HttpStatus.OK);
    }
}
