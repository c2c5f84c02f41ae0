/*
 * Maps system user traffic to SystemUserRestService: a paged list query, a lookup by name,
 * creation, modification and inactivation. Each method only turns path, query or body values into
 * the service's input and wraps the result in a ResponseEntity: 201 for creation, 200 otherwise.
 * List parameters are packed into a new PaginationRequestParamDTO on every call, so the service
 * reference is the only state shared between requests.
 */
package obvatia.rest.gateway.controllers;

import obvatia.dal.AbsTransactional;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.controllers.GenericController;
import obvatia.rest.exception.RestWebServicesException;
import obvatia.rest.gateway.dtos.GatewayResponseDTO;
import obvatia.rest.gateway.dtos.PaginableList;
import obvatia.rest.gateway.dtos.PaginationRequestParamDTO;
import obvatia.rest.gateway.dtos.SystemUserDTO;
import obvatia.rest.gateway.dtos.SystemUserRequestDTO;
import obvatia.rest.gateway.service.SystemUserRestService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import java.sql.Timestamp;
import java.time.LocalDateTime;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * System users under /gateway/systemUsers (SystemUserRestService). A single user is read under
 * userName:{userName}, so /gateway/systemUsers/gatewayUsers (open without login in
 * SpringSecurityConfig) is served by none of these endpoints.
 */
@RestController
@AbsTransactional
@RequestMapping("/gateway/systemUsers")
public class SystemUserController implements GenericController {

    private SystemUserRestService systemUserRestService;

    /**
     * With no query parameters, the service receives cursor 0, the default timestamp and limit
     * 500. A client pages by sending back the cursor from the previous PaginableList. A value that
     * cannot be bound, such as cursor=abc, fails before this method runs.
     */
    @Operation(summary = "Get system users changed since {sinceTimestamp}")
    @GetMapping
    public ResponseEntity<PaginableList<SystemUserDTO>> getSystemUsers (@RequestParam(defaultValue = "1970-01-01T01:00:00.000") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) LocalDateTime sinceTimestamp,
                                                                        @Parameter(name = "cursor", description = "Last cursor value returned Ex: cursor=2534") @RequestParam(defaultValue = "0") long cursor,
                                                                        @Parameter(name = "limit", description = "Number of returned records per page, Ex: limit=100. When missing, the default value is 500") @RequestParam(defaultValue = "500") int limit) {
        // Timestamp.valueOf keeps the date and time fields as given and reads them in the server's
        // default time zone, so the same sinceTimestamp text can mean different instants on
        // servers in different zones.
        return new ResponseEntity<>(systemUserRestService.getsystemUsers(new PaginationRequestParamDTO(cursor, Timestamp.valueOf(sinceTimestamp), limit)), HttpStatus.OK);
    }

    /**
     * The literal userName: is part of the path, so GET /gateway/systemUsers/userName:alpha reads
     * the user alpha. Whatever the service returns, null included, is sent with status 200.
     */
    @Operation(summary = "Get a system user by user name")
    @GetMapping(path = "/userName:{userName}")
    public ResponseEntity<SystemUserDTO> getSystemUser (@PathVariable String userName) {
        return new ResponseEntity<>(systemUserRestService.getSystemUser(userName), HttpStatus.OK);
    }

    /**
     * Shares SystemUserRequestDTO with modifySystemUser; only the service method and the 201
     * status differ.
     */
    @Operation(summary = "Add a new system user")
    @PostMapping
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> addSystemUser (@RequestBody SystemUserRequestDTO request) throws ServerArchipelException, RestWebServicesException {
        return new ResponseEntity<>(systemUserRestService.addSystemUser(request), HttpStatus.CREATED);
    }

    /**
     * The PATCH has no path variable, so the user to change is identified only by the body, unlike
     * inactivateSystemUser, which takes the name from the path.
     */
    @Operation(summary = "Modify a system user")
    @PatchMapping
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> modifySystemUser (@RequestBody SystemUserRequestDTO request) throws ServerArchipelException, RestWebServicesException {
        return new ResponseEntity<>(systemUserRestService.modifySystemUser(request), HttpStatus.OK);
    }

    /**
     * No body is read. The path value alone goes to the service, so PATCH
     * .../inactivateSystemUser/alpha passes "alpha".
     */
    @Operation(summary = "Inactivate a system user")
    @PatchMapping(path = "/inactivateSystemUser/{userName}")
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> inactivateSystemUser (@PathVariable String userName) throws ServerArchipelException, RestWebServicesException {
        return new ResponseEntity<>(systemUserRestService.inactivateSystemUser(userName), HttpStatus.OK);
    }
}
