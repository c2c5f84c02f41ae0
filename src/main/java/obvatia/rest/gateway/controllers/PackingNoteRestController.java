/*
 * Exposes packing notes and their lines over REST. A GET reads one note by number, POST and PATCH
 * routes create, cancel and update notes, and nested /packingNoteLines routes add and update the
 * lines of a note. Note operations go to the packing note service and line operations to the
 * packing note line service; each handler passes its parameters through unchanged and wraps the
 * result with a fixed status. Writing endpoints set doCommit = true on top of the class-level
 * AbsTransactional, while the lookup does not.
 */
package obvatia.rest.gateway.controllers;

import obvatia.dal.AbsTransactional;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.controllers.GenericController;
import obvatia.rest.exception.RestWebServicesException;
import obvatia.rest.gateway.dtos.CancelPackingNoteRequestDTO;
import obvatia.rest.gateway.dtos.GatewayResponseDTO;
import obvatia.rest.gateway.dtos.PackingNoteAddRequestDTO;
import obvatia.rest.gateway.dtos.PackingNoteLineRequestDTO;
import obvatia.rest.gateway.dtos.PackingNoteResponseDTO;
import obvatia.rest.gateway.dtos.PackingNoteUpdateRequestDTO;
import obvatia.rest.gateway.service.PackingNoteLineService;
import obvatia.rest.gateway.service.PackingNoteService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@AbsTransactional
@RequestMapping("/gateway/packingNotes")
public class PackingNoteRestController implements GenericController {

    /**
     * Handles note-level reads and writes; line changes go to the separate line service below.
     */
    private PackingNoteService packingNoteService;
    private PackingNoteLineService packingNoteLineService;


    @Operation(summary = "Retrieve a single packing note by note number")
    @GetMapping
    public ResponseEntity<PackingNoteResponseDTO> getPackingNoteByNoteNumber(@RequestParam long noteNumber)
            throws RestWebServicesException, ServerArchipelException {

        // noteNumber is a primitive long, so a missing or non-numeric value fails parameter
        // binding before the service is reached.
        PackingNoteResponseDTO packingNoteDTO = packingNoteService.getPackingNoteByNoteNumber(noteNumber);
        return new ResponseEntity<>(packingNoteDTO, HttpStatus.OK);
    }

    @Operation(summary = "Add new packingNote")
    @PostMapping
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> addPackingNote(@RequestBody PackingNoteAddRequestDTO request)
            throws RestWebServicesException, ServerArchipelException {

        return new ResponseEntity(packingNoteService.addPackingNote(request), HttpStatus.CREATED);

    }

    @Operation(summary = "Cancel a packing note")
    @PatchMapping("/cancel")
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> cancelPackingNote(@RequestBody CancelPackingNoteRequestDTO request)
            throws ServerArchipelException, RestWebServicesException {

        // Cancellation is a PATCH on /cancel, kept apart from the general update PATCH on the base
        // path; it takes no query parameter, only the body.
        return new ResponseEntity(packingNoteService.cancelPackingNote(request), HttpStatus.OK);
    }

    @Operation(summary = "Handle the PATCH request to update a PackingNote")
    @PatchMapping
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> updatePackingNote(
            @RequestParam long noteNumber,
            @RequestBody PackingNoteUpdateRequestDTO request)
            throws ServerArchipelException, RestWebServicesException {

        // The note number comes from the query string and the changes come from the body, and the
        // two are passed separately to the service.
        return new ResponseEntity(
                packingNoteService.updatePackingNote(noteNumber, request), HttpStatus.OK);
    }


    @Operation(summary = "Add new packingNoteLine")
    @PostMapping("/packingNoteLines")
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> addPackingNoteLine(@RequestBody PackingNoteLineRequestDTO request, @Parameter(name = "noteNumber", description = "Unique packingnote identifier")  @RequestParam Long noteNumber)
            throws ServerArchipelException, RestWebServicesException {
        // noteNumber is a boxed Long but is still required, so it is never null here; it goes with
        // the body to the line service, and the endpoint answers 201.
        return new ResponseEntity(packingNoteLineService.addPackingNoteLine(request, noteNumber), HttpStatus.CREATED);
    }

    @Operation(summary = "Handle the PATCH request to update a PackingNoteLine")
    @PatchMapping("/packingNoteLines")
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> updatePackingNoteLine(@Parameter(name = "noteNumber", description = "Unique packingnote identifier") @RequestParam long noteNumber, @RequestBody PackingNoteLineRequestDTO request)
            throws ServerArchipelException, RestWebServicesException {

        // The argument order is the reverse of the add call, with the number first and then the
        // body, matching the line service's update signature.
        return new ResponseEntity(packingNoteLineService.updatePackingNoteLine(noteNumber, request), HttpStatus.OK);
    }

}
