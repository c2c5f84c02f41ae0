/*
 * Publishes flex-field configuration as a three-level REST resource under one base path. Templates
 * are keyed by dialog code and flex field group code, flex fields beneath them add a flex field
 * code, and predefined values beneath those add the value itself. Every endpoint turns its query
 * parameters or JSON body into the arguments of one flex field service call and wraps the result
 * with a fixed status: 200 for reads, modifications and deletes, 201 for creates. Reads rely on
 * the class-level AbsTransactional alone, while each create, modify and delete adds doCommit =
 * true.
 */
package obvatia.rest.gateway.controllers;

import obvatia.dal.AbsTransactional;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.controllers.GenericController;
import obvatia.rest.dtos.ABSRestReponseEntity;
import obvatia.rest.exception.RestWebServicesException;
import obvatia.rest.gateway.dtos.AddFlexFieldDTO;
import obvatia.rest.gateway.dtos.AddFlexFieldPredefinedValueDTO;
import obvatia.rest.gateway.dtos.FlexFieldDTO;
import obvatia.rest.gateway.dtos.FlexFieldTemplateDTO;
import obvatia.rest.gateway.dtos.GatewayResponseDTO;
import obvatia.rest.gateway.dtos.ModifyFlexFieldDTO;
import obvatia.rest.gateway.dtos.ModifyFlexFieldPredefinedValueDTO;
import obvatia.rest.gateway.dtos.ModifyFlexFieldTemplateDTO;
import obvatia.rest.gateway.dtos.PaginableList;
import obvatia.rest.gateway.dtos.PaginationRequestParamDTO;
import obvatia.rest.gateway.exception.RestPreconditionFailedException;
import obvatia.rest.gateway.service.FlexFieldRestService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.format.annotation.DateTimeFormat;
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

@RestController
@AbsTransactional
@RequestMapping("/gateway/flexFieldTemplates")
public class FlexFieldController implements GenericController {

    /**
     * Field-injected; every endpoint in this controller delegates to this one service.
     */
    @Autowired
    private FlexFieldRestService flexFieldService;

    @Operation(summary = "Used to retrieve a paginable list of flex field templates",
      description = "The load methods return a PaginableList that includes the record list," +
            " Id, and Timestamp of the last entry." +
            " The last cursor > 0 indicates that there is still data to be loaded." +
            " To receive the next batch of data," +
            " send the last timestamp and cursor to subsequent calls" +
            " (e.g., /flexFieldTemplates?limit=10&fields=mainInfo&cursor=270771&sinceTimestamp=2020-03-06T13:48:19).")
    @GetMapping
    public ResponseEntity<PaginableList<FlexFieldTemplateDTO>> getFlexFieldTemplates(
            @RequestParam(defaultValue = "1970-01-01T01:00:00.000") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) LocalDateTime sinceTimestamp,
            @Parameter(name = "cursor", description = "Last cursor value returned" +
                    " Ex: cursor=2534") @RequestParam(defaultValue = "0")  long cursor,
            @Parameter(name = "limit", description = "Number of returned records per page," +
                    " Ex: limit=100. When missing, the defalut value is 500") @RequestParam(defaultValue = "500") int limit,
            @Parameter(name = "dialogCode") @RequestParam String dialogCode,
            @Parameter(name = "activeOnly") @RequestParam(required = false, defaultValue = "false") Boolean activeOnly
    )
            throws ServerArchipelException {
        // Builds the paging request from cursor, timestamp and limit. A call with no paging
        // parameters becomes cursor 0, since 1970-01-01 01:00:00.000 and limit 500, which is the
        // first batch; later batches pass back the cursor and timestamp returned in the
        // PaginableList. Timestamp.valueOf reads the LocalDateTime in the JVM's default time zone.
        // dialogCode has no default, so Spring rejects a request without it before this method
        // runs, while activeOnly falls back to false and is never null here.
        return new ResponseEntity(flexFieldService.getFlexFieldTemplates(new PaginationRequestParamDTO(cursor, Timestamp.valueOf(sinceTimestamp), limit), dialogCode, activeOnly), HttpStatus.OK);
    }

    @Operation(summary = "Used to retrieve a flex field template by dialog code and flex field group code")
    @GetMapping(path = "/flexFieldTemplate")
    public ResponseEntity<FlexFieldTemplateDTO> getFlexFieldTemplate(@RequestParam String dialogCode, @RequestParam String flexFieldGroupCode)
        throws ServerArchipelException {
        // Looks up one template by both key parts and always answers 200; the service decides what
        // happens when nothing matches.
        return new ResponseEntity(flexFieldService.getFlexFieldTemplate(dialogCode, flexFieldGroupCode), HttpStatus.OK);
    }

    @Operation(summary = "Used to add a flex field template")
    @PostMapping
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> addFlexFieldTemplate(@RequestBody FlexFieldTemplateDTO request)
            throws RestWebServicesException, ServerArchipelException {
        // Creates a template from the full template DTO and answers 201 Created with the service's
        // response.
        return new ResponseEntity(flexFieldService.addFlexFieldTemplate(request), HttpStatus.CREATED);
    }

    @Operation(summary = "Used to modify a flex field template")
    @PatchMapping
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> modifyFlexFieldTemplate(@RequestBody ModifyFlexFieldTemplateDTO request)
            throws RestWebServicesException, ServerArchipelException, SQLException {
        // Modification takes its own DTO type rather than the creation DTO, and it also lets
        // SQLException from the service propagate.
        return new ResponseEntity(flexFieldService.modifyFlexFieldTemplate(request), HttpStatus.OK);
    }

    @Operation(summary = "Used to delete a flex field template")
    @DeleteMapping
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> removeFlexFieldTemplate(@Parameter(name = "dialogCode", description = "dialogCode is mandatory") @RequestParam String dialogCode,
            @Parameter(name = "flexFieldGroupCode", description = "flexFieldGroupCode is mandatory") @RequestParam String flexFieldGroupCode)
            throws RestPreconditionFailedException, ServerArchipelException {
        // Deletes by the two-part template key passed as required query parameters and answers
        // 200; a RestPreconditionFailedException from the service propagates unchanged.
        return new ResponseEntity(flexFieldService.removeFlexFieldTemplate(dialogCode, flexFieldGroupCode), HttpStatus.OK);
    }



    @Operation(summary = "Used to retrieve a flex field")
    @GetMapping(path = "/flexField")
    public ResponseEntity<FlexFieldDTO> getFlexField(@RequestParam String dialogCode, @RequestParam String flexFieldGroupCode,
                                                     @RequestParam String flexFieldCode)
            throws ServerArchipelException {
        // Fetches one flex field by the full three-part key; all three query parameters are
        // required.
        return new ResponseEntity(flexFieldService.getFlexField(dialogCode, flexFieldGroupCode, flexFieldCode), HttpStatus.OK);
    }

    @Operation(summary = "Used to add a flex field")
    @PostMapping(path = "/flexField")
    @AbsTransactional(doCommit = true)
    public ResponseEntity<ABSRestReponseEntity> addFlexField(@RequestBody AddFlexFieldDTO request)
            throws RestWebServicesException, ServerArchipelException, SQLException {
        // Unlike the other creates, this one declares ABSRestReponseEntity as its body type; the
        // raw ResponseEntity passes through whatever the service returns, with 201.
        return new ResponseEntity(flexFieldService.addFlexField(request), HttpStatus.CREATED);
    }

    @Operation(summary = "Used to modify a flex field")
    @PatchMapping(path = "/flexField")
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> modifyFlexField(@RequestBody ModifyFlexFieldDTO request)
            throws RestWebServicesException, ServerArchipelException, SQLException {
        // Patch on the flexField sub-path changes one field as described by ModifyFlexFieldDTO and
        // answers 200.
        return new ResponseEntity(flexFieldService.modifyFlexField(request), HttpStatus.OK);
    }

    @DeleteMapping(path = "/flexField")
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> removeFlexField(@Parameter(name = "dialogCode", description = "dialogCode is mandatory") @RequestParam String dialogCode,
            @Parameter(name = "flexFieldGroupCode", description = "flexFieldGroupCode is mandatory") @RequestParam String flexFieldGroupCode,
            @Parameter(name = "flexFieldCode", description = "flexFieldCode is mandatory") @RequestParam String flexFieldCode)
            throws RestPreconditionFailedException, ServerArchipelException {
        // Removes one flex field addressed by dialog code, group code and field code, all required
        // query parameters.
        return new ResponseEntity(flexFieldService.removeFlexField(dialogCode, flexFieldGroupCode, flexFieldCode), HttpStatus.OK);
    }


    @Operation(summary = "Used to add a flex field value")
    @PostMapping(path = "/flexField/predefValue")
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> addFlexFieldPredefinedValue(@RequestBody AddFlexFieldPredefinedValueDTO request)
            throws RestPreconditionFailedException, ServerArchipelException {
        // Adds a predefined value from the body DTO and answers 201; only precondition and server
        // exceptions are declared for it.
        return new ResponseEntity(flexFieldService.addFlexFieldPredefinedValue(request), HttpStatus.CREATED);
    }

    @Operation(summary = "Used to modify a flex field value")
    @PatchMapping(path = "/flexField/predefValue")
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> modifyFlexFieldPredefinedValue(@RequestBody ModifyFlexFieldPredefinedValueDTO request)
            throws RestPreconditionFailedException, ServerArchipelException {
        // Modifies a predefined value as described by the body and answers 200.
        return new ResponseEntity(flexFieldService.modifyFlexFieldPredefinedValue(request), HttpStatus.OK);
    }

    @Operation(summary = "Used to delete a flex field value")
    @DeleteMapping(path = "/flexField/predefValue")
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> removeFlexFieldPredefinedValue(@Parameter(name = "dialogCode", description = "dialogCode is mandatory") @RequestParam String dialogCode,
            @Parameter(name = "flexFieldGroupCode", description = "flexFieldGroupCode is mandatory") @RequestParam String flexFieldGroupCode,
            @Parameter(name = "flexFieldCode", description = "flexFieldCode is mandatory") @RequestParam String flexFieldCode,
            @Parameter(name = "predefinedValue", description = "predefinedValue is mandatory") @RequestParam String predefinedValue)
            throws RestPreconditionFailedException, ServerArchipelException {
        // Deleting a predefined value needs the full four-part address: the three flex field keys
        // plus the value itself as a query parameter, so the client must percent-encode values
        // that contain reserved URL characters.
        return new ResponseEntity(flexFieldService.removeFlexFieldPredefinedValue(dialogCode, flexFieldGroupCode, flexFieldCode, predefinedValue), HttpStatus.OK);
    }
}
