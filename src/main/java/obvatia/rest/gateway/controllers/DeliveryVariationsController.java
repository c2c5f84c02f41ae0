/*
 * Exposes create, update and delete of delivery variations as POST, PATCH and DELETE on one path.
 * Each handler passes the JSON request body unchanged to the delivery variations service and wraps
 * the service's result in a response with a fixed status. The class-level AbsTransactional covers
 * all three handlers, and each one also sets doCommit = true. No validation happens here; errors
 * surface through the service's declared exceptions.
 */
package obvatia.rest.gateway.controllers;

import obvatia.dal.AbsTransactional;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.controllers.GenericController;
import obvatia.rest.exception.RestWebServicesException;
import obvatia.rest.gateway.dtos.DeliveryVariationsRequestDTO;
import obvatia.rest.gateway.dtos.GatewayResponseDTO;
import obvatia.rest.gateway.service.DeliveryVariationsRestService;

import io.swagger.v3.oas.annotations.Operation;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/gateway/deliveryVariations")
@AbsTransactional
public class DeliveryVariationsController implements GenericController {

    /**
     * The only collaborator: each endpoint forwards to it and returns whatever it produces as the
     * response body.
     */
    private DeliveryVariationsRestService deliveryVariationsService;

    @Operation(summary = "Add new Delivery Variation for a given Customer, Department number and Distribution Point")
    @PostMapping
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> addDeliveryVariation(@RequestBody DeliveryVariationsRequestDTO request)
            throws ServerArchipelException, RestWebServicesException {
        // Answers 201 Created with the service result as the body; because the ResponseEntity is
        // raw, that body is not checked against GatewayResponseDTO at compile time.
        return new ResponseEntity(deliveryVariationsService.addDeliveryVariations(request), HttpStatus.CREATED);
    }

    @Operation(summary = "Update Delivery Variation for a given Customer, Department number and Distribution Point")
    @PatchMapping
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> updateDeliveryVariation(@RequestBody DeliveryVariationsRequestDTO request)
            throws RestWebServicesException, ServerArchipelException {
        return new ResponseEntity(deliveryVariationsService.updateDeliveryVariations(request), HttpStatus.OK);
    }

    @Operation(summary = "Used to delete Delivery Variaton")
    @DeleteMapping
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> deleteDeliveryVariations(@RequestBody DeliveryVariationsRequestDTO request)
            throws Exception {

        // Unlike the flex-field deletes, this DELETE reads its selection from a request body
        // rather than query parameters, so clients must send a JSON body with the request; it
        // answers 200 OK.
        return new ResponseEntity(deliveryVariationsService.deleteDeliveryVariations(request),
                HttpStatus.OK);
    }
}
