/*
 * Exposes four POST endpoints under /gateway/automatedRouteDocuments. Each takes the same
 * RouteDocumentGeneratorRequestDTO body, hands it unchanged to one method of
 * AutomatedRouteDocumentGeneratorService and returns that method's result with 200 OK. Each method
 * overrides the class-level AbsTransactional with doCommit = true and carries
 * RestLoggerForAutomatedGenerator. Exceptions from the service are not caught here; they go to
 * Spring's exception handling, such as RestResponseExceptionHandler for the types it lists.
 */
package obvatia.rest.gateway.controllers;

import obvatia.dal.AbsTransactional;
import obvatia.rest.controllers.GenericController;
import obvatia.rest.gateway.dtos.RouteDocumentGeneratorGetStatusResponseDTO;
import obvatia.rest.gateway.dtos.RouteDocumentGeneratorRequestDTO;
import obvatia.rest.gateway.dtos.RouteDocumentGeneratorResponseDTO;
import obvatia.rest.gateway.service.AutomatedRouteDocumentGeneratorService;
import obvatia.rest.logging.RestLoggerForAutomatedGenerator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The bean name is given explicitly, so Spring registers this controller under that name instead
 * of the default derived from the class name.
 */
@RestController("USAutomatedInvoiceGenerationControllerForAPIGateway")
@RequestMapping("/gateway/automatedRouteDocuments")
@AbsTransactional
public class AutomatedRouteDocumentGeneratorController implements GenericController {

    @Autowired
    private AutomatedRouteDocumentGeneratorService generatorService;


    @PostMapping("/putupdocs")
    @AbsTransactional(doCommit = true)
    @RestLoggerForAutomatedGenerator
    public ResponseEntity<RouteDocumentGeneratorResponseDTO> callPutupDocsGenerationProcess (@RequestBody RouteDocumentGeneratorRequestDTO request) throws Exception {
        return new ResponseEntity<>(generatorService.startPutUpDocsProcessService(request), HttpStatus.OK);
    }

    @PostMapping("/invoices")
    @AbsTransactional(doCommit = true)
    @RestLoggerForAutomatedGenerator
    public ResponseEntity<RouteDocumentGeneratorResponseDTO> callInvoicesGenerationProcess (@RequestBody RouteDocumentGeneratorRequestDTO request) throws Exception {
        return new ResponseEntity<>(generatorService.startInvoiceProcessService(request), HttpStatus.OK);
    }

    /**
     * The status lookup is also a POST with a request body, and it also runs with doCommit = true,
     * like the endpoints that start processes.
     */
    @PostMapping("/status")
    @AbsTransactional(doCommit = true)
    @RestLoggerForAutomatedGenerator
    public ResponseEntity<RouteDocumentGeneratorGetStatusResponseDTO> callRouteControlStatusVerificationProcess (@RequestBody RouteDocumentGeneratorRequestDTO request) throws Exception {
        return new ResponseEntity<>(generatorService.getRouteControlStatusService(request), HttpStatus.OK);
    }

    @PostMapping("/finalization")
    @AbsTransactional(doCommit = true)
    @RestLoggerForAutomatedGenerator
    public ResponseEntity<RouteDocumentGeneratorResponseDTO> callRouteFinalizationProcess  (@RequestBody RouteDocumentGeneratorRequestDTO request) throws Exception {
        return new ResponseEntity<>(generatorService.startRouteFinalizationProcessService(request), HttpStatus.OK);
    }
}
