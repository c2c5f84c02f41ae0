/*
 * Turns HTTP query, path and JSON body parameters into calls on PurchaseOrderRestService and wraps
 * each result in a 200 response, without changing it. The two list endpoints share one paging
 * scheme: the caller sends the sinceTimestamp and cursor from the last entry of the previous page,
 * and these are packed with the page size into a PaginationRequestParamDTO. Filters for the order
 * list travel separately in a PurchaseOrderRequestDTO. The controller keeps no state of its own
 * and catches nothing, so ServerArchipelException and RestWebServicesException leave each method
 * as the service throws them.
 */
package obvatia.rest.gateway.controllers;

import obvatia.dal.AbsTransactional;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.controllers.GenericController;
import obvatia.rest.exception.RestWebServicesException;
import obvatia.rest.gateway.dtos.ConfirmPurchaseOrderRequestDTO;
import obvatia.rest.gateway.dtos.GatewayResponseDTO;
import obvatia.rest.gateway.dtos.PaginableList;
import obvatia.rest.gateway.dtos.PaginationRequestParamDTO;
import obvatia.rest.gateway.dtos.PurchaseOrderDTO;
import obvatia.rest.gateway.dtos.PurchaseOrderLineDTO;
import obvatia.rest.gateway.dtos.PurchaseOrderRequestDTO;
import obvatia.rest.gateway.service.PurchaseOrderRestService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import java.sql.Timestamp;
import java.time.LocalDateTime;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Purchase orders and their lines under /gateway/purchaseOrders. An order is identified by its
 * number and its business unit code. The confirmation overrides the class-level transaction to
 * commit; the GETs use the class default.
 */
@RestController
@AbsTransactional
@RequestMapping("/gateway/purchaseOrders")
public class PurchaseOrderController implements GenericController {
    /**
     * The only collaborator, injected by Spring and shared by all requests, so no request data is
     * kept in this controller.
     */
    @Autowired
    private PurchaseOrderRestService purchaseOrderRestService;

    /**
     * With no paging parameters, a first call gets cursor 0, a sinceTimestamp of
     * 1970-01-01T01:00:00.000 and a limit of 500, so it starts from the earliest records. Each
     * later call copies the last cursor and timestamp from the returned PaginableList, as in the
     * description's example.
     */
    @Operation(summary = "Retrieve a paginable list of purchase orders", description = "The load methods return a PaginableList that includes the record list, Id, and Timestamp of the last entry. "
            + "The last cursor > 0 indicates that there is still data to be loaded. To receive the next batch of data, "
            + "send the last timestamp and cursor to subsequent calls (e.g., /purchaseOrders?limit=10&cursor=270771&sinceTimestamp=2020-03-06T13:48:19).")
    @GetMapping
    public ResponseEntity<PaginableList<PurchaseOrderDTO>> getPurchaseOrdersList(@RequestParam(defaultValue = "1970-01-01T01:00:00.000") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) LocalDateTime sinceTimestamp,
                                                                                 @Parameter(name = "cursor", description = "Last cursor value returned Ex: cursor=2534") @RequestParam(defaultValue = "0") long cursor,
                                                                                 @Parameter(name = "limit", description = "Number of returned records per page, Ex: limit=100. When missing, the default value is 500") @RequestParam(defaultValue = "500") int limit,
                                                                                 @Parameter(name = "purchaseOrderNumber", description = "Optional purchase order number to filter the purchase orders") @RequestParam(required = false) Long purchaseOrderNumber,
                                                                                 @Parameter(name = "businessUnitCode", description = "Optional business unit code to filter the purchase orders") @RequestParam(required = false) String businessUnitCode,
                                                                                 @Parameter(name = "approvalDate", description = "Optional date (yyyyMMdd) after which the purchase orders were approved") @RequestParam(required = false) Long approvalDate,
                                                                                 @Parameter(name = "supplierNumber", description = "Optional supplier number to filter the purchase orders") @RequestParam(required = false) Long supplierNumber) throws ServerArchipelException {
        // Every filter is set even when its query parameter is absent, so an unused filter reaches
        // the service as null and not as 0 or an empty string.
        PurchaseOrderRequestDTO request = new PurchaseOrderRequestDTO();
        request.setPurchaseOrderNumber(purchaseOrderNumber);
        request.setBusinessUnitCode(businessUnitCode);
        request.setApprovalDate(approvalDate);
        request.setSupplierNumber(supplierNumber);

        // Timestamp.valueOf reads the zone-less LocalDateTime in the JVM's default time zone. The
        // same sinceTimestamp string can therefore map to different instants on servers set to
        // different zones.
        return new ResponseEntity<>(purchaseOrderRestService.getPurchaseOrdersList(new PaginationRequestParamDTO(cursor, Timestamp.valueOf(sinceTimestamp), limit), request), HttpStatus.OK);
    }

    /**
     * An unknown order answers 200 with an empty body, as the service returns null for it.
     */
    @Operation(summary = "Retrieve a purchase order by number and business unit code")
    @GetMapping(path = "/{purchaseOrderNumber}")
    public ResponseEntity<PurchaseOrderDTO> getPurchaseOrder(@PathVariable Long purchaseOrderNumber,
                                                             @Parameter(name = "businessUnitCode", description = "Business unit code of the purchase order") @RequestParam String businessUnitCode) throws ServerArchipelException {
        // businessUnitCode is a required request parameter, so Spring rejects a call without it
        // before the service is reached. The path number alone never selects an order.
        return new ResponseEntity<>(purchaseOrderRestService.getPurchaseOrder(purchaseOrderNumber, businessUnitCode), HttpStatus.OK);
    }

    /**
     * The fixed purchaseOrderLines segment comes before the number, so this path does not clash
     * with /{purchaseOrderNumber}. Its paging defaults and cursor handling match the order list:
     * cursor 0, sinceTimestamp 1970-01-01T01:00:00.000 and limit 500.
     */
    @Operation(summary = "Retrieve a paginable list of the lines of a purchase order", description = "The load methods return a PaginableList that includes the record list, Id, and Timestamp of the last entry. "
            + "The last cursor > 0 indicates that there is still data to be loaded. To receive the next batch of data, "
            + "send the last timestamp and cursor to subsequent calls (e.g., /purchaseOrders/purchaseOrderLines/1234?businessUnitCode=BU1&limit=10&cursor=270771&sinceTimestamp=2020-03-06T13:48:19).")
    @GetMapping(path = "/purchaseOrderLines/{purchaseOrderNumber}")
    public ResponseEntity<PaginableList<PurchaseOrderLineDTO>> getPurchaseOrderLinesList(@PathVariable Long purchaseOrderNumber,
                                                                                         @Parameter(name = "businessUnitCode", description = "Business unit code of the purchase order") @RequestParam String businessUnitCode,
                                                                                         @RequestParam(defaultValue = "1970-01-01T01:00:00.000") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) LocalDateTime sinceTimestamp,
                                                                                         @Parameter(name = "cursor", description = "Last cursor value returned Ex: cursor=2534") @RequestParam(defaultValue = "0") long cursor,
                                                                                         @Parameter(name = "limit", description = "Number of returned records per page, Ex: limit=100. When missing, the default value is 500") @RequestParam(defaultValue = "500") int limit) throws ServerArchipelException {
        // The order is identified by two plain arguments instead of a request DTO. The pagination
        // object is built the same way as in the order list, including the same time-zone
        // conversion.
        return new ResponseEntity<>(purchaseOrderRestService.getPurchaseOrderLinesList(new PaginationRequestParamDTO(cursor, Timestamp.valueOf(sinceTimestamp), limit), purchaseOrderNumber, businessUnitCode), HttpStatus.OK);
    }

    /**
     * The request body is bound from JSON into ConfirmPurchaseOrderRequestDTO. A failed
     * confirmation reaches the client only as a thrown exception, since this method always wraps
     * the service's result in status 200.
     */
    @Operation(summary = "Confirm a purchase order")
    @PatchMapping(path = "/confirm")
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> confirmPurchaseOrder(@RequestBody ConfirmPurchaseOrderRequestDTO request) throws ServerArchipelException, RestWebServicesException {
        // The GatewayResponseDTO is passed back as the service built it, so any outcome it reports
        // is carried in the body and not in the HTTP status.
        return new ResponseEntity<>(purchaseOrderRestService.confirmPurchaseOrder(request), HttpStatus.OK);
    }
}
