/*
 * Handles paged reads, additions and updates of a customer's departments by handing each request
 * to DepartmentRestService and wrapping its result with a status. The GET builds a request DTO and
 * pagination from query parameters; the POST and PATCH pass the JSON body straight through.
 */
package obvatia.rest.gateway.controllers;

import obvatia.dal.AbsTransactional;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.controllers.GenericController;
import obvatia.rest.exception.RestWebServicesException;
import obvatia.rest.gateway.dtos.AddModifyDepartmentRequestDTO;
import obvatia.rest.gateway.dtos.DepartmentInfoRequestDTO;
import obvatia.rest.gateway.dtos.DepartmentInfoResponseDTO;
import obvatia.rest.gateway.dtos.GatewayResponseDTO;
import obvatia.rest.gateway.dtos.PaginableList;
import obvatia.rest.gateway.dtos.PaginationRequestParamDTO;
import obvatia.rest.gateway.service.DepartmentRestService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import java.sql.Timestamp;
import java.time.LocalDateTime;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Departments of a customer under /gateway/departments (DepartmentRestService). Writes override the
 * class-level transaction to commit; the GET uses the class default.
 */
@RestController("DepartmentControllerForAPIGateway")
@AbsTransactional
@RequestMapping("/gateway/departments")
public class DepartmentController implements GenericController {

    /**
     * This class never assigns it, yet every endpoint calls through it.
     */
    private DepartmentRestService departmentRestService;

    /**
     * Only customerNumber is required; cursor defaults to 0, limit to 500 and since to its
     * default. Without customerNumber the request is refused before the method runs.
     */
    @Operation(summary = "Get the departments of a customer changed since {sinceTimestamp}")
    @GetMapping
    public ResponseEntity<PaginableList<DepartmentInfoResponseDTO>> getDepartmentsForCustomer (@RequestParam(defaultValue = "1970-01-01T01:00:00.000") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) LocalDateTime sinceTimestamp,
                                                                                               @Parameter(name = "cursor", description = "Last cursor value returned Ex: cursor=2534") @RequestParam(defaultValue = "0") long cursor,
                                                                                               @Parameter(name = "limit", description = "Number of returned records per page, Ex: limit=100. When missing, the default value is 500") @RequestParam(defaultValue = "500") int limit,
                                                                                               @Parameter(name = "customerNumber", description = "Customer number of the departments") @RequestParam long customerNumber) throws ServerArchipelException, RestWebServicesException {
        DepartmentInfoRequestDTO request = new DepartmentInfoRequestDTO();
        request.setCustomerNumber(customerNumber);

        // Timestamp.valueOf reads the LocalDateTime in the JVM's default time zone. Example:
        // cursor=2534&limit=100 gives PaginationRequestParamDTO(2534, since, 100).
        return new ResponseEntity<>(departmentRestService.getDepartmentsForCustomer(new PaginationRequestParamDTO(cursor, Timestamp.valueOf(sinceTimestamp), limit), request), HttpStatus.OK);
    }

    /**
     * Shares its body type with the update and answers 201 Created with the service's response.
     */
    @Operation(summary = "Add a new department for a customer")
    @PostMapping
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> addDepartment (@RequestBody AddModifyDepartmentRequestDTO request) throws ServerArchipelException, RestWebServicesException {
        return new ResponseEntity<>(departmentRestService.addDepartment(request), HttpStatus.CREATED);
    }

    /**
     * Answers 200 OK with the service's response; the same body type as addDepartment arrives
     * here, and the service works out which department to change.
     */
    @Operation(summary = "Update a department of a customer")
    @PatchMapping
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> updateDepartment (@RequestBody AddModifyDepartmentRequestDTO request) throws ServerArchipelException, RestWebServicesException {
        return new ResponseEntity<>(departmentRestService.updateDepartment(request), HttpStatus.OK);
    }
}
