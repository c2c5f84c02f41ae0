/*
 * Exposes the garment dispenser REST endpoints under /garmentdispenser, each handing its work to
 * the injected GarmentDispenserApiProcessing and wrapping the result in a response DTO. GET
 * endpoints read workstation details and the dispensers of a plant. POST endpoints fetch
 * transactions to export, pass dispenser responses back in, and turn dispenser transactions into
 * responses. Every endpoint catches ServerArchipelException, logs it and answers 500 with a
 * GatewayResponseDTO built by ABSRestUtils.parseExceptionForRest; any other exception leaves the
 * method. The class carries @AbsTransactional, and the three POST endpoints add doCommit = true to
 * it.
 */
package obvatia.rest.gd.controllers;

import obvatia.bl.garment.dispenser.GarmentDispenserForMessageBroker;
import obvatia.bl.garment.dispenser.GarmentDispenserResponse;
import obvatia.bl.garment.dispenser.GarmentDispenserTransaction;
import obvatia.bl.webservices.rest.GarmentDispenserApiProcessing;
import obvatia.dal.AbsTransactional;
import obvatia.dto.garmentdispenser.GarmentDispenserBasicRequestDTO;
import obvatia.dto.garmentdispenser.GarmentDispenserRequestDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.controllers.GenericController;
import obvatia.rest.dtos.ABSRestReponseEntity;
import obvatia.rest.gateway.dtos.GatewayResponseDTO;
import obvatia.rest.gd.dtos.GarmentDispenserResponseDTO;
import obvatia.util.ABSRestUtils;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Garment Dispenser controller
 */
@RestController
@RequestMapping("/garmentdispenser")
@AbsTransactional
public class GarmentDispenserController implements GenericController {

    private static final Logger logger = LogManager.getLogger();

    /**
     * The only collaborator: all lookups and processing happen there, while the controller only
     * adapts results and errors to HTTP.
     */
    @Autowired
    private GarmentDispenserApiProcessing garmentDispenserApiProcessing;

    /**
     * Get the details of a workstation
     *
     * @param wsCode the workstation code
     * @return the workstation details
     */
    @GetMapping(path = "/workstationDetails")
    public ResponseEntity<ABSRestReponseEntity> getWorksationDetails(String wsCode) {

        try {
            // The processing layer already returns the REST entity, so it is sent as is with 200.
            // Unlike plantCode below, wsCode has no binding annotation.
            return new ResponseEntity<ABSRestReponseEntity>(
                    garmentDispenserApiProcessing.getWorkstationDetailsForRest(wsCode),
                    HttpStatus.OK);
        } catch (ServerArchipelException e) {
            // The empty message means only the stack trace goes to the log; the client gets the
            // parsed error in the body instead.
            logger.error("", e);
            return new ResponseEntity<ABSRestReponseEntity>(
                    new GatewayResponseDTO(ABSRestUtils.parseExceptionForRest(e)),
                    HttpStatus.INTERNAL_SERVER_ERROR);
        }

    }

    /**
     * Get all garment dispensers from a plant
     *
     * @param plantCode the plant code
     * @return the garment dispenser list
     */
    @GetMapping(path = "/garmentDispensers")
    public ResponseEntity<ABSRestReponseEntity> getGarmentDispensers(
            @RequestParam String plantCode) {

        try {
            // The list goes into the dispensers field of a fresh DTO; no other field of that DTO
            // is set here.
            List<GarmentDispenserForMessageBroker> garmentdispensers = garmentDispenserApiProcessing
                    .getGarmentDispensers(plantCode);
            GarmentDispenserResponseDTO response = new GarmentDispenserResponseDTO();
            response.setDispensers(garmentdispensers);
            return new ResponseEntity<ABSRestReponseEntity>(response, HttpStatus.OK);
        } catch (ServerArchipelException e) {
            logger.error("", e);
            return new ResponseEntity<ABSRestReponseEntity>(
                    new GatewayResponseDTO(ABSRestUtils.parseExceptionForRest(e)),
                    HttpStatus.INTERNAL_SERVER_ERROR);
        }

    }

    /**
     * Get dispenser transactions to export
     *
     * @param request the basic request containing the plant code
     * @return the response containing transactions
     */
    @PostMapping(path = "/transactionsToExport")
    @AbsTransactional(doCommit = true)
    public ResponseEntity<ABSRestReponseEntity> getGarmentDispenserTransactionsToExport(
            @RequestBody GarmentDispenserBasicRequestDTO request) {

        try {
            // Only the plant code of the body is used, and the result goes into the transactions
            // field of the DTO.
            List<GarmentDispenserTransaction> transactions = garmentDispenserApiProcessing
                    .getGarmentDispenserTransactionsToExport(request.getPlantCode());
            GarmentDispenserResponseDTO response = new GarmentDispenserResponseDTO();
            response.setTransactions(transactions);
            return new ResponseEntity<ABSRestReponseEntity>(response, HttpStatus.OK);
        } catch (ServerArchipelException e) {
            logger.error("", e);
            return new ResponseEntity<ABSRestReponseEntity>(
                    new GatewayResponseDTO(ABSRestUtils.parseExceptionForRest(e)),
                    HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Process the responses sent by the garment dispensers
     *
     * @param request the request containing responses from GD
     * @return empty response
     */
    @PostMapping(path = "/dispenserResponses")
    @AbsTransactional(doCommit = true)
    public ResponseEntity<ABSRestReponseEntity> getDispenserResponses(
            @RequestBody GarmentDispenserRequestDTO request) {

        try {
            // The request and its responses list are logged at debug before any check, so a null
            // list shows up as null in the log.
            logger.debug("REQUEST={}", request);
            logger.debug("array={}", request.getResponses());

            // A null or empty list skips processing entirely and still returns 200 with an empty
            // GarmentDispenserResponseDTO, so the caller cannot tell the two cases apart.
            if (request.getResponses() != null && !request.getResponses().isEmpty()) {
                // Each response is logged on its own line, then the whole list is handed over in a
                // single call.
                request.getResponses().stream().forEach(reps -> logger.debug("resp={}", reps));
                garmentDispenserApiProcessing.processDispenserResponses(request.getResponses());
            }
            return new ResponseEntity<ABSRestReponseEntity>(
                    new GarmentDispenserResponseDTO(), HttpStatus.OK);
        } catch (ServerArchipelException e) {
            logger.error("", e);
            return new ResponseEntity<ABSRestReponseEntity>(
                    new GatewayResponseDTO(ABSRestUtils.parseExceptionForRest(e)),
                    HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Get ABS responses for GD transactions
     *
     * @param request the request
     * @return abs responses with status
     */
    @PostMapping(path = "/abssoluteResponses")
    @AbsTransactional(doCommit = true)
    public ResponseEntity<ABSRestReponseEntity> getAbsoluteResponses(
            @RequestBody GarmentDispenserRequestDTO request) {

        try {
            // Both the transactions and the plant code come from the same request DTO. The
            // returned list is what the client receives in the responses field.
            List<GarmentDispenserResponse> responses = garmentDispenserApiProcessing
                    .processDispenserTransactions(request.getTransactions(), request.getPlantCode());
            logger.debug("responses {}", responses);
            GarmentDispenserResponseDTO response = new GarmentDispenserResponseDTO();
            response.setResponses(responses);
            return new ResponseEntity<ABSRestReponseEntity>(response, HttpStatus.OK);
        } catch (ServerArchipelException e) {
            logger.error("", e);
            return new ResponseEntity<ABSRestReponseEntity>(
                    new GatewayResponseDTO(ABSRestUtils.parseExceptionForRest(e)),
                    HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }



}
