/*
 * Accepts PATCH requests at /gateway/routeStops/times and passes the request body unchanged to
 * RouteStopRestService, whose result becomes the response body. The controller holds nothing but
 * the service reference, and its only write runs under AbsTransactional with doCommit set.
 */
package obvatia.rest.gateway.controllers;

import obvatia.dal.AbsTransactional;
import obvatia.rest.controllers.GenericController;
import obvatia.rest.gateway.dtos.RouteStopTimeRequestDTO;
import obvatia.rest.gateway.dtos.RouteStopTimeResponseDTO;
import obvatia.rest.gateway.service.RouteStopRestService;

import io.swagger.v3.oas.annotations.Operation;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Times of route stops under /gateway/routeStops (RouteStopRestService).
 */
@RestController
@AbsTransactional
@RequestMapping("/gateway/routeStops")
public class RouteStopController implements GenericController {

    private RouteStopRestService routeStopRestService;

    @Operation(summary = "Modify the opening and closing hours, travel and service minutes of route stops")
    @PatchMapping(path = "/times")
    @AbsTransactional(doCommit = true)
    public ResponseEntity<RouteStopTimeResponseDTO> modifyRouteStopTime (@RequestBody RouteStopTimeRequestDTO request) throws Exception {
        // The body is not checked here: the service's RouteStopTimeResponseDTO is wrapped with
        // status 200, and any exception, declared only as Exception, leaves the method before a
        // response is built.
        return new ResponseEntity<>(routeStopRestService.modifyRouteStopTime(request), HttpStatus.OK);
    }
}
