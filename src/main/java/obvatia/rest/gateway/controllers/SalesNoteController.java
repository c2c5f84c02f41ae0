/*
 * Takes a sales note request on POST /gateway/salesNotes, passes it to SalesNoteRestService and
 * answers with the service's result and status 201. The method-level AbsTransactional with
 * doCommit set replaces the class-level default for this write.
 */
package obvatia.rest.gateway.controllers;

import obvatia.dal.AbsTransactional;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.controllers.GenericController;
import obvatia.rest.exception.RestWebServicesException;
import obvatia.rest.gateway.dtos.AddSalesNoteRequestDTO;
import obvatia.rest.gateway.dtos.GatewayResponseDTO;
import obvatia.rest.gateway.service.SalesNoteRestService;

import io.swagger.v3.oas.annotations.Operation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Sales notes (work orders with their lines) under /gateway/salesNotes.
 */
@RestController
@AbsTransactional
@RequestMapping("/gateway/salesNotes")
public class SalesNoteController implements GenericController {
    /**
     * Spring fills this field by type when it creates the controller bean, and addSalesNote relies
     * on it being set.
     */
    @Autowired
    private SalesNoteRestService salesNoteRestService;

    /**
     * The request reaches the service unchanged. The declared type is GatewayResponseDTO, but the
     * JSON is built from the object the service actually returns, so a subclass such as
     * AddSalesNoteResponseDTO has its own fields written.
     */
    @Operation(summary = "Add a new sales note with its lines")
    @PostMapping
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> addSalesNote(@RequestBody AddSalesNoteRequestDTO request)
            throws ServerArchipelException, RestWebServicesException {
        // Answers 201 with the new work order ID and sales note number.
        return new ResponseEntity<>(salesNoteRestService.addSalesNote(request), HttpStatus.CREATED);
    }
}
