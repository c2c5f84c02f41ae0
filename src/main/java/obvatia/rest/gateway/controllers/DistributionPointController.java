/*
 * Serves the distribution points of a customer and what hangs off them: standard deliveries,
 * product lists, standard delivery lines with their instructions and delivery stops, and on-site
 * inventory and rental quantity adjustments. Reads turn query parameters into the same request
 * DTOs that the writes take as JSON bodies; unique and lineInfo build the product and line keys.
 * Paged reads share cursor, limit and since, which become one PaginationRequestParamDTO. Each
 * endpoint makes exactly one service call and returns its result with 200 OK, or 201 Created for
 * additions.
 */
package obvatia.rest.gateway.controllers;

import obvatia.dal.AbsTransactional;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.controllers.GenericController;
import obvatia.rest.exception.RestWebServicesException;
import obvatia.rest.gateway.dtos.AddModifyDistributionPointRequestDTO;
import obvatia.rest.gateway.dtos.CPLStandardDeliveryRequestDTO;
import obvatia.rest.gateway.dtos.CPLStandardDeliveryTypeDTO;
import obvatia.rest.gateway.dtos.ConsumptionPointDeliveryTypeDTO;
import obvatia.rest.gateway.dtos.DistributionInfoRequestDTO;
import obvatia.rest.gateway.dtos.DistributionInfoResponseDTO;
import obvatia.rest.gateway.dtos.GatewayResponseDTO;
import obvatia.rest.gateway.dtos.GetStandardDeliveryLineInstructionRequestDTO;
import obvatia.rest.gateway.dtos.GetStandardDeliveryLineRequestDTO;
import obvatia.rest.gateway.dtos.OnSiteInventoryAdjustmentDTO;
import obvatia.rest.gateway.dtos.OnSiteInventoryAdjustmentRequestDTO;
import obvatia.rest.gateway.dtos.OnSiteInventoryAdjustmentResponseDTO;
import obvatia.rest.gateway.dtos.PaginableList;
import obvatia.rest.gateway.dtos.PaginationRequestParamDTO;
import obvatia.rest.gateway.dtos.ProductListPerDistributionPointRequestDTO;
import obvatia.rest.gateway.dtos.ProductListPerDistributionPointTypeDTO;
import obvatia.rest.gateway.dtos.RentalQtyAdjustmentDTO;
import obvatia.rest.gateway.dtos.RentalQtyAdjustmentRequestDTO;
import obvatia.rest.gateway.dtos.RentalQtyAdjustmentResponseDTO;
import obvatia.rest.gateway.dtos.StandardDeliveryLineDeliveryStopRequestDTO;
import obvatia.rest.gateway.dtos.StandardDeliveryLineDeliveryStopResponseDTO;
import obvatia.rest.gateway.dtos.StandardDeliveryLineInfoDTO;
import obvatia.rest.gateway.dtos.StandardDeliveryLineInstructionRequestDTO;
import obvatia.rest.gateway.dtos.StandardDeliveryLineInstructionTypeAllDTO;
import obvatia.rest.gateway.dtos.StandardDeliveryLineRequestDTO;
import obvatia.rest.gateway.dtos.StandardDeliveryLineTypeDTO;
import obvatia.rest.gateway.dtos.UniqueProductListPerDistributionPointTypeDTO;
import obvatia.rest.gateway.service.DistributionPointRestService;

import io.swagger.v3.oas.annotations.Operation;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.format.annotation.DateTimeFormat.ISO;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Gateway endpoints of the distribution points and their logistics under /gateway/distributionPoints; each calls one entry method of
 * DistributionPointRestService. Writes override the class-level transaction to commit.
 */
@RestController
@AbsTransactional
@RequestMapping("/gateway/distributionPoints")
public class DistributionPointController implements GenericController {

    /**
     * Never assigned in this class; every endpoint calls through it, so it must be filled before
     * the first request arrives.
     */
    private DistributionPointRestService distributionPointRestService;

    /**
     * Paged read; customerNumber is the only required parameter, and the others default to cursor
     * 0, 500 records per page and the default since.
     */
    @Operation(summary = "Retrieve the distribution points of a customer")
    @GetMapping
    public ResponseEntity<PaginableList<DistributionInfoResponseDTO>> getListOfDistrPointsForCustomer (@RequestParam(defaultValue = "1970-01-01T01:00:00.000") @DateTimeFormat(iso = ISO.DATE_TIME) LocalDateTime sinceTimestamp,
                                                                                                        @RequestParam(defaultValue = "0") long cursor,
                                                                                                        @RequestParam(defaultValue = "500") int limit,
                                                                                                        @RequestParam long customerNumber) throws ServerArchipelException, RestWebServicesException {
        // The request carries only the customer number; paging travels separately as the first
        // argument.
        DistributionInfoRequestDTO request = new DistributionInfoRequestDTO();
        request.setCustomerNumber(customerNumber);
        // Pagination arguments go in the order cursor, since, limit. Timestamp.valueOf reads the
        // LocalDateTime in the JVM's default time zone, so the same query can mean another instant
        // on a server in another zone.
        return new ResponseEntity<>(distributionPointRestService.getListOfDistrPointsForCustomer(new PaginationRequestParamDTO(cursor, Timestamp.valueOf(sinceTimestamp), limit), request), HttpStatus.OK);
    }

    /**
     * Answers 201 Created with the service's response; the update takes the same body type.
     */
    @Operation(summary = "Add a distribution point")
    @PostMapping
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> addDistributionPoint (@RequestBody AddModifyDistributionPointRequestDTO request) throws ServerArchipelException, RestWebServicesException {
        return new ResponseEntity<>(distributionPointRestService.addDistributionPoint(request), HttpStatus.CREATED);
    }

    /**
     * Answers 200 OK; the body type is shared with addDistributionPoint, and the service tells the
     * two cases apart.
     */
    @Operation(summary = "Update a distribution point")
    @PatchMapping
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> updateDistributionPoint (@RequestBody AddModifyDistributionPointRequestDTO request) throws ServerArchipelException, RestWebServicesException {
        return new ResponseEntity<>(distributionPointRestService.updateDistributionPoint(request), HttpStatus.OK);
    }

    /**
     * Paged read by customer number; unlike the other reads, the service takes the customer number
     * first and the pagination second, and only ServerArchipelException is declared.
     */
    @Operation(summary = "Retrieve the standard deliveries of the consumption points of a customer")
    @GetMapping(path = "/standardDeliveries")
    public ResponseEntity<PaginableList<CPLStandardDeliveryTypeDTO>> getStandardDeliveryByCustomerNumber (@RequestParam(defaultValue = "1970-01-01T01:00:00.000") @DateTimeFormat(iso = ISO.DATE_TIME) LocalDateTime sinceTimestamp,
                                                                                                           @RequestParam(defaultValue = "0") long cursor,
                                                                                                           @RequestParam(defaultValue = "500") int limit,
                                                                                                           @RequestParam long customerNumber) throws ServerArchipelException {
        // Same cursor, since, limit order as the other paged reads, with the same default time
        // zone conversion.
        return new ResponseEntity<>(distributionPointRestService.getStandardDeliveryByCustomerNumber(customerNumber, new PaginationRequestParamDTO(cursor, Timestamp.valueOf(sinceTimestamp), limit)), HttpStatus.OK);
    }

    /**
     * Changes standard deliveries from a JSON body in a committing transaction; this path offers
     * no add or delete.
     */
    @Operation(summary = "Modify standard deliveries")
    @PatchMapping(path = "/standardDeliveries")
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> modifyStandardDelivery (@RequestBody CPLStandardDeliveryRequestDTO request) throws Exception {
        // Declares Exception, wider than the reads, so any checked failure of the service passes
        // through unchanged.
        return new ResponseEntity<>(distributionPointRestService.modifyStandardDelivery(request), HttpStatus.OK);
    }

    /**
     * Paged read; the customer, department and distribution point numbers are all required,
     * although they are boxed as Long.
     */
    @Operation(summary = "Retrieve the product list of a distribution point")
    @GetMapping(path = "/productLists")
    public ResponseEntity<PaginableList<ProductListPerDistributionPointTypeDTO>> getProductListPerDistributionPoint (@RequestParam(defaultValue = "1970-01-01T01:00:00.000") @DateTimeFormat(iso = ISO.DATE_TIME) LocalDateTime sinceTimestamp,
                                                                                                                     @RequestParam(defaultValue = "0") long cursor,
                                                                                                                     @RequestParam(defaultValue = "500") int limit,
                                                                                                                     @RequestParam Long customerNumber,
                                                                                                                     @RequestParam Long departmentNumber,
                                                                                                                     @RequestParam Long distributionPointNumber) throws ServerArchipelException {
        // Only these three numbers are set on the consumption point DTO; any other field it has
        // stays unset.
        ConsumptionPointDeliveryTypeDTO consumptionPointDelivery = new ConsumptionPointDeliveryTypeDTO();
        consumptionPointDelivery.setCustomerNumber(customerNumber);
        consumptionPointDelivery.setDepartmentNumber(departmentNumber);
        consumptionPointDelivery.setDistributionPointNumber(distributionPointNumber);
        // The key goes first and the pagination second, the reverse of the on-site inventory and
        // rental reads.
        return new ResponseEntity<>(distributionPointRestService.getProductListPerDistributionPoint(consumptionPointDelivery, new PaginationRequestParamDTO(cursor, Timestamp.valueOf(sinceTimestamp), limit)), HttpStatus.OK);
    }

    /**
     * Adds products to the product lists named in the body and answers 201 Created.
     */
    @Operation(summary = "Add products to the product lists of distribution points")
    @PostMapping(path = "/productLists")
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> addProductListPerDistributionPoint (@RequestBody ProductListPerDistributionPointRequestDTO request) throws Exception {
        // The whole body goes to the service in one call, so every product in it is written in the
        // same committing transaction.
        return new ResponseEntity<>(distributionPointRestService.addProductListPerDistributionPoint(request), HttpStatus.CREATED);
    }

    /**
     * Takes the same body type as the add and answers 200 OK.
     */
    @Operation(summary = "Modify products of the product lists of distribution points")
    @PatchMapping(path = "/productLists")
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> modifyProductListPerDistributionPoint (@RequestBody ProductListPerDistributionPointRequestDTO request) throws Exception {
        return new ResponseEntity<>(distributionPointRestService.modifyProductListPerDistributionPoint(request), HttpStatus.OK);
    }

    /**
     * Not paged despite the PaginableList result: no cursor, limit or since is read. Every
     * parameter is optional, so a missing one reaches the service as null.
     */
    @Operation(summary = "Retrieve a standard delivery line")
    @GetMapping(path = "/standardDeliveryLines")
    public ResponseEntity<PaginableList<StandardDeliveryLineTypeDTO>> getStandardDeliveryLine (@RequestParam(required = false) Long customerNumber,
                                                                                               @RequestParam(required = false) Long departmentNumber,
                                                                                               @RequestParam(required = false) Long distributionPointNumber,
                                                                                               @RequestParam(required = false) String productCode,
                                                                                               @RequestParam(required = false) String sizeDefinitionCode,
                                                                                               @RequestParam(required = false) String finishingMethodCode,
                                                                                               @RequestParam(required = false) String deliverySchemeCode,
                                                                                               @RequestParam(required = false) Long dateActive,
                                                                                               @RequestParam(required = false) String seasonCode) throws Exception {
        // The request holds one line key; nothing else is set on it here.
        GetStandardDeliveryLineRequestDTO request = new GetStandardDeliveryLineRequestDTO();
        // Builds the key in two layers: unique names the product of the distribution point, and
        // lineInfo adds the delivery scheme, active date and season.
        request.setStandardDeliveryLine(lineInfo(unique(customerNumber, departmentNumber, distributionPointNumber, productCode, sizeDefinitionCode, finishingMethodCode),
                deliverySchemeCode, dateActive, seasonCode));
        // Answers 200 OK even when the service finds nothing; what an empty result holds is up to
        // the service.
        return new ResponseEntity<>(distributionPointRestService.getStandardDeliveryLine(request), HttpStatus.OK);
    }

    /**
     * Adds the standard delivery lines in the body and answers 201 Created.
     */
    @Operation(summary = "Add standard delivery lines")
    @PostMapping(path = "/standardDeliveryLines")
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> addStandardDeliveryLine (@RequestBody StandardDeliveryLineRequestDTO request) throws Exception {
        return new ResponseEntity<>(distributionPointRestService.addStandardDeliveryLine(request), HttpStatus.CREATED);
    }

    /**
     * Changes standard delivery lines from the same body type as the add and answers 200 OK.
     */
    @Operation(summary = "Modify standard delivery lines")
    @PatchMapping(path = "/standardDeliveryLines")
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> modifyStandardDeliveryLine (@RequestBody StandardDeliveryLineRequestDTO request) throws Exception {
        return new ResponseEntity<>(distributionPointRestService.modifyStandardDeliveryLine(request), HttpStatus.OK);
    }

    /**
     * Takes the same optional line parameters as getStandardDeliveryLine, but dayNumber is a
     * primitive long with no default, so a request without it is refused before the method runs.
     */
    @Operation(summary = "Retrieve the instruction of a standard delivery line for a day")
    @GetMapping(path = "/standardDeliveryLineInstructions")
    public ResponseEntity<PaginableList<StandardDeliveryLineInstructionTypeAllDTO>> getStandardDeliveryLineInstruction (@RequestParam(required = false) Long customerNumber,
                                                                                                                         @RequestParam(required = false) Long departmentNumber,
                                                                                                                         @RequestParam(required = false) Long distributionPointNumber,
                                                                                                                         @RequestParam(required = false) String productCode,
                                                                                                                         @RequestParam(required = false) String sizeDefinitionCode,
                                                                                                                         @RequestParam(required = false) String finishingMethodCode,
                                                                                                                         @RequestParam(required = false) String deliverySchemeCode,
                                                                                                                         @RequestParam(required = false) Long dateActive,
                                                                                                                         @RequestParam(required = false) String seasonCode,
                                                                                                                         @RequestParam long dayNumber) throws Exception {
        // The key and the day are the only two fields set on this request.
        GetStandardDeliveryLineInstructionRequestDTO request = new GetStandardDeliveryLineInstructionRequestDTO();
        // Built exactly as in getStandardDeliveryLine, so both reads name a line in the same way.
        request.setStandardDeliveryLine(lineInfo(unique(customerNumber, departmentNumber, distributionPointNumber, productCode, sizeDefinitionCode, finishingMethodCode),
                deliverySchemeCode, dateActive, seasonCode));
        // Passed as given; no range check on the day happens here.
        request.setDayNumber(dayNumber);
        return new ResponseEntity<>(distributionPointRestService.getStandardDeliveryLineInstruction(request), HttpStatus.OK);
    }

    /**
     * Adds standard delivery line instructions from the body and answers 201 Created.
     */
    @Operation(summary = "Add standard delivery line instructions")
    @PostMapping(path = "/standardDeliveryLineInstructions")
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> addStandardDeliveryLineInstruction (@RequestBody StandardDeliveryLineInstructionRequestDTO request) throws Exception {
        // One service call handles the whole body inside the committing transaction.
        return new ResponseEntity<>(distributionPointRestService.addStandardDeliveryLineInstruction(request), HttpStatus.CREATED);
    }

    /**
     * Changes instructions from the same body type as the add and answers 200 OK.
     */
    @Operation(summary = "Modify standard delivery line instructions")
    @PatchMapping(path = "/standardDeliveryLineInstructions")
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> modifyStandardDeliveryLineInstruction (@RequestBody StandardDeliveryLineInstructionRequestDTO request) throws Exception {
        return new ResponseEntity<>(distributionPointRestService.modifyStandardDeliveryLineInstruction(request), HttpStatus.OK);
    }

    /**
     * Paged read whose filters are all optional; the request takes the shape of a POST body
     * holding exactly one adjustment.
     */
    @Operation(summary = "Retrieve the on-site inventory adjustments of a product of a distribution point")
    @GetMapping(path = "/onSiteInventoryAdjustments")
    public ResponseEntity<PaginableList<OnSiteInventoryAdjustmentResponseDTO>> getOnSiteInventoryAdjustment (@RequestParam(defaultValue = "1970-01-01T01:00:00.000") @DateTimeFormat(iso = ISO.DATE_TIME) LocalDateTime sinceTimestamp,
                                                                                                             @RequestParam(defaultValue = "0") long cursor,
                                                                                                             @RequestParam(defaultValue = "500") int limit,
                                                                                                             @RequestParam(required = false) Long customerNumber,
                                                                                                             @RequestParam(required = false) Long departmentNumber,
                                                                                                             @RequestParam(required = false) Long distributionPointNumber,
                                                                                                             @RequestParam(required = false) String productCode,
                                                                                                             @RequestParam(required = false) String sizeDefinitionCode,
                                                                                                             @RequestParam(required = false) String finishingMethodCode,
                                                                                                             @RequestParam(required = false) @DateTimeFormat(iso = ISO.DATE) LocalDate inventoryDate,
                                                                                                             @RequestParam(required = false) String reference) throws Exception {
        OnSiteInventoryAdjustmentDTO osia = new OnSiteInventoryAdjustmentDTO();
        // The six key parameters may each be null; unique copies them as they are.
        osia.setUniqueProductListPerDistributionPoint(unique(customerNumber, departmentNumber, distributionPointNumber, productCode, sizeDefinitionCode, finishingMethodCode));
        // Date.valueOf would fail on null, so a missing inventoryDate stays null; a present one,
        // given as an ISO date in yyyy-MM-dd form, becomes a java.sql.Date of that day.
        osia.setInventoryDate(inventoryDate == null ? null : Date.valueOf(inventoryDate));
        // Optional as well; null when absent.
        osia.setReference(reference);
        OnSiteInventoryAdjustmentRequestDTO request = new OnSiteInventoryAdjustmentRequestDTO();
        // List.of gives an immutable list that holds just this adjustment.
        request.setOnSiteInventoryAdjustment(List.of(osia));
        // Pagination goes first and the request second here, the reverse of
        // getProductListPerDistributionPoint.
        return new ResponseEntity<>(distributionPointRestService.getOnSiteInventoryAdjustment(new PaginationRequestParamDTO(cursor, Timestamp.valueOf(sinceTimestamp), limit), request), HttpStatus.OK);
    }

    /**
     * Adds the on-site inventory adjustments in the body and answers 201 Created.
     */
    @Operation(summary = "Add on-site inventory adjustments")
    @PostMapping(path = "/onSiteInventoryAdjustments")
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> addOnSiteInventoryAdjustment (@RequestBody OnSiteInventoryAdjustmentRequestDTO request) throws Exception {
        // The service gets the full list at once, so all adjustments share the same committing
        // transaction.
        return new ResponseEntity<>(distributionPointRestService.addOnSiteInventoryAdjustment(request), HttpStatus.CREATED);
    }

    /**
     * Updates adjustments from the same body type as the add and answers 200 OK.
     */
    @Operation(summary = "Update on-site inventory adjustments")
    @PatchMapping(path = "/onSiteInventoryAdjustments")
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> updateOnSiteInventoryAdjustment (@RequestBody OnSiteInventoryAdjustmentRequestDTO request) throws Exception {
        return new ResponseEntity<>(distributionPointRestService.updateOnSiteInventoryAdjustment(request), HttpStatus.OK);
    }

    /**
     * Paged read; the six parameters that name the product are required, while reasonCode and
     * adjustmentDate may be left out.
     */
    @Operation(summary = "Retrieve the rental quantity adjustments of a product of a distribution point")
    @GetMapping(path = "/rentalQtyAdjustments")
    public ResponseEntity<PaginableList<RentalQtyAdjustmentResponseDTO>> getRentalQtyAdjustment (@RequestParam(defaultValue = "1970-01-01T01:00:00.000") @DateTimeFormat(iso = ISO.DATE_TIME) LocalDateTime sinceTimestamp,
                                                                                                 @RequestParam(defaultValue = "0") long cursor,
                                                                                                 @RequestParam(defaultValue = "500") int limit,
                                                                                                 @RequestParam Long customerNumber,
                                                                                                 @RequestParam Long departmentNumber,
                                                                                                 @RequestParam Long distributionPointNumber,
                                                                                                 @RequestParam String productCode,
                                                                                                 @RequestParam String sizeDefinitionCode,
                                                                                                 @RequestParam String finishingMethodCode,
                                                                                                 @RequestParam(required = false) String reasonCode,
                                                                                                 @RequestParam(required = false) @DateTimeFormat(iso = ISO.DATE) LocalDate adjustmentDate) throws ServerArchipelException {
        // A single adjustment serves as the filter, the same shape that the POST body lists.
        RentalQtyAdjustmentDTO rqa = new RentalQtyAdjustmentDTO();
        rqa.setUniqueProductListPerDistributionPoint(unique(customerNumber, departmentNumber, distributionPointNumber, productCode, sizeDefinitionCode, finishingMethodCode));
        // Passed as given, so an absent reason stays null.
        rqa.setReasonCode(reasonCode);
        // Same null guard as the inventory date, since Date.valueOf would fail on null.
        rqa.setAdjustmentDate(adjustmentDate == null ? null : Date.valueOf(adjustmentDate));
        RentalQtyAdjustmentRequestDTO request = new RentalQtyAdjustmentRequestDTO();
        // One adjustment in an immutable list, as on the inventory read.
        request.setRentalQtyAdjustment(List.of(rqa));
        // Pagination goes first and the request second, with the usual default time zone
        // conversion of since.
        return new ResponseEntity<>(distributionPointRestService.getRentalQtyAdjustment(new PaginationRequestParamDTO(cursor, Timestamp.valueOf(sinceTimestamp), limit), request), HttpStatus.OK);
    }

    /**
     * Adds the rental quantity adjustments in the body and answers 201 Created.
     */
    @Operation(summary = "Add rental quantity adjustments")
    @PostMapping(path = "/rentalQtyAdjustments")
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> addRentalQtyAdjustment (@RequestBody RentalQtyAdjustmentRequestDTO request) throws Exception {
        // One service call for the whole body within the committing transaction.
        return new ResponseEntity<>(distributionPointRestService.addRentalQtyAdjustment(request), HttpStatus.CREATED);
    }

    /**
     * Updates adjustments from the same body type as the add and answers 200 OK.
     */
    @Operation(summary = "Update rental quantity adjustments")
    @PatchMapping(path = "/rentalQtyAdjustments")
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> updateRentalQtyAdjustment (@RequestBody RentalQtyAdjustmentRequestDTO request) throws Exception {
        return new ResponseEntity<>(distributionPointRestService.updateRentalQtyAdjustment(request), HttpStatus.OK);
    }

    /**
     * Paged read keyed by the six required product parameters; the service gets the key DTO
     * directly, not wrapped in a request.
     */
    @Operation(summary = "Retrieve the delivery stops of the standard delivery lines of a product of a distribution point")
    @GetMapping(path = "/standardDeliveryLineDeliveryStops")
    public ResponseEntity<PaginableList<StandardDeliveryLineDeliveryStopResponseDTO>> getStandardDeliveryLineDeliveryStop (@RequestParam(defaultValue = "1970-01-01T01:00:00.000") @DateTimeFormat(iso = ISO.DATE_TIME) LocalDateTime sinceTimestamp,
                                                                                                                           @RequestParam(defaultValue = "0") long cursor,
                                                                                                                           @RequestParam(defaultValue = "500") int limit,
                                                                                                                           @RequestParam Long customerNumber,
                                                                                                                           @RequestParam Long departmentNumber,
                                                                                                                           @RequestParam Long distributionPointNumber,
                                                                                                                           @RequestParam String productCode,
                                                                                                                           @RequestParam String sizeDefinitionCode,
                                                                                                                           @RequestParam String finishingMethodCode) throws ServerArchipelException {
        // Pagination comes first and the key second, with since converted in the default time
        // zone.
        return new ResponseEntity<>(distributionPointRestService.getStandardDeliveryLineDeliveryStop(new PaginationRequestParamDTO(cursor, Timestamp.valueOf(sinceTimestamp), limit),
                unique(customerNumber, departmentNumber, distributionPointNumber, productCode, sizeDefinitionCode, finishingMethodCode)), HttpStatus.OK);
    }

    /**
     * Adds delivery stops to standard delivery lines from the body and answers 201 Created.
     */
    @Operation(summary = "Add delivery stops to standard delivery lines")
    @PostMapping(path = "/standardDeliveryLineDeliveryStops")
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> addStandardDeliveryLineDeliveryStop (@RequestBody StandardDeliveryLineDeliveryStopRequestDTO request) throws Exception {
        return new ResponseEntity<>(distributionPointRestService.addStandardDeliveryLineDeliveryStop(request), HttpStatus.CREATED);
    }

    /**
     * Updates delivery stops from the same body type as the add and answers 200 OK.
     */
    @Operation(summary = "Update delivery stops of standard delivery lines")
    @PatchMapping(path = "/standardDeliveryLineDeliveryStops")
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> updateStandardDeliveryLineDeliveryStop (@RequestBody StandardDeliveryLineDeliveryStopRequestDTO request) throws Exception {
        return new ResponseEntity<>(distributionPointRestService.updateStandardDeliveryLineDeliveryStop(request), HttpStatus.OK);
    }

    /**
     * Deletes through a request body of the same type as the add and update, answering 200 OK with
     * the service's response rather than 204.
     */
    @Operation(summary = "Delete delivery stops of standard delivery lines")
    @DeleteMapping(path = "/standardDeliveryLineDeliveryStops")
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> deleteStandardDeliveryLineDeliveryStop (@RequestBody StandardDeliveryLineDeliveryStopRequestDTO request) throws Exception {
        // Runs in a committing transaction like the other writes, so the deletions are committed
        // once the call returns.
        return new ResponseEntity<>(distributionPointRestService.deleteStandardDeliveryLineDeliveryStop(request), HttpStatus.OK);
    }

    /** The product of a distribution point that the query parameters name. */
    private static UniqueProductListPerDistributionPointTypeDTO unique (Long customerNumber, Long departmentNumber, Long distributionPointNumber, String productCode,
                                                                        String sizeDefinitionCode, String finishingMethodCode) {
        // A new DTO on every call, so no two requests or DTOs ever share one; null parameters stay
        // null.
        UniqueProductListPerDistributionPointTypeDTO unique = new UniqueProductListPerDistributionPointTypeDTO();
        unique.setCustomerNumber(customerNumber);
        unique.setDepartmentNumber(departmentNumber);
        unique.setDistributionPointNumber(distributionPointNumber);
        unique.setProductCode(productCode);
        unique.setSizeDefinitionCode(sizeDefinitionCode);
        unique.setFinishingMethodCode(finishingMethodCode);
        return unique;
    }

    /** The standard delivery line that the query parameters name. */
    private static StandardDeliveryLineInfoDTO lineInfo (UniqueProductListPerDistributionPointTypeDTO unique, String deliverySchemeCode, Long dateActive, String seasonCode) {
        // Holds the given key itself rather than a copy, so a later change to unique shows through
        // this line info.
        StandardDeliveryLineInfoDTO lineInfo = new StandardDeliveryLineInfoDTO();
        lineInfo.setUniqueProductListPerDistributionPoint(unique);
        lineInfo.setDeliverySchemeCode(deliverySchemeCode);
        lineInfo.setDateActive(dateActive);
        lineInfo.setSeasonCode(seasonCode);
        return lineInfo;
    }
}
