/*
 * Offers create, paged read and partial update of contracts per customer under
 * /gateway/contractsPerCustomer, each delegating to ContractsPerCustomerService. The read endpoint
 * builds a filter ContractsPerCustomerDTO and a PaginationRequestParamDTO from query parameters.
 * The update endpoint copies the path's customer number and code into the request body before
 * delegating, so the path decides which contract is targeted. Only the two writing methods
 * override the class-level AbsTransactional with doCommit = true.
 */
package obvatia.rest.gateway.controllers;

import obvatia.dal.AbsTransactional;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.controllers.GenericController;
import obvatia.rest.exception.RestWebServicesException;
import obvatia.rest.gateway.dtos.ContractsPerCustomerDTO;
import obvatia.rest.gateway.dtos.GatewayResponseDTO;
import obvatia.rest.gateway.dtos.PaginableList;
import obvatia.rest.gateway.dtos.PaginationRequestParamDTO;
import obvatia.rest.gateway.service.ContractsPerCustomerService;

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
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@AbsTransactional
@RequestMapping("/gateway/contractsPerCustomer")
public class ContractsPerCustomerController implements GenericController {
    @Autowired
    private ContractsPerCustomerService contractsPerCustomerService;

    @Operation(summary = "Create a new contract")
    @PostMapping
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> createContractPerCustomer (@RequestBody ContractsPerCustomerDTO request) throws ServerArchipelException, RestWebServicesException {
        // Returns 201 Created rather than 200, with whatever GatewayResponseDTO the service
        // builds.
        return new ResponseEntity<>(contractsPerCustomerService.createContractPerCustomer(request), HttpStatus.CREATED);
    }

    @Operation(summary = "Retrieve all contracts per customer")
    @GetMapping
    public ResponseEntity<PaginableList<ContractsPerCustomerDTO>> getAllContactsPerCustomer (@RequestParam(defaultValue = "1970-01-01T01:00:00.000") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) LocalDateTime sinceTimestamp,
                                                                                               @Parameter(name = "cursor", description = "Last cursor value returned Ex: cursor=2534") @RequestParam(defaultValue = "0") long cursor,
                                                                                               @Parameter(name = "limit", description = "Number of returned records per page, Ex: limit=100. When missing, the default value is 500") @RequestParam(defaultValue = "500") int limit,
                                                                                               @Parameter(name = "customerNumber", description = "Customer number to filter the packing notes") @RequestParam(required = true)                        Long    customerNumber,
                                                                                               @Parameter(name = "code", description = "Optional contract code to filter the contracts.") @RequestParam(required = false)                       String    code,
                                                                                               @Parameter(name = "activeOnly", description = "Optional flag to return only active contracts.") @RequestParam(required = false)                        boolean    activeOnly) throws ServerArchipelException, RestWebServicesException {
        // Only customerNumber and code go into the filter DTO; activeOnly is passed to the service
        // as a separate argument.
        ContractsPerCustomerDTO request = new ContractsPerCustomerDTO();
        request.setCustomerNumber(customerNumber);
        request.setCode(code);

        // The constructor takes cursor, since-time and limit in that order. For example,
        // cursor=2534&limit=100 with no since-time gives (2534, 1970-01-01 01:00:00.0, 100).
        PaginableList<ContractsPerCustomerDTO> contracts = contractsPerCustomerService.getAllContactsPerCustomer(new PaginationRequestParamDTO(cursor, Timestamp.valueOf(sinceTimestamp), limit), request, activeOnly);

        return new ResponseEntity<>(contracts, HttpStatus.OK);
    }

    @Operation(summary = "Handle the PATCH request to update a contracts per customer")
    @PatchMapping(value = "/{customerNumber}/{code}")
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> updateContractsPerCustomer (@PathVariable long customerNumber,
                                                                          @PathVariable String code,
                                                                          @RequestBody ContractsPerCustomerDTO request) throws ServerArchipelException, RestWebServicesException {
        // The path values overwrite any customerNumber or code in the body. So PATCH
        // /gateway/contractsPerCustomer/42/ABC targets customer 42's contract ABC even if the body
        // names another.
        request.setCustomerNumber(customerNumber);
        request.setCode(code);

        return new ResponseEntity<>(contractsPerCustomerService.updateContractsPerCustomer(request), HttpStatus.OK);
    }
}
