/*
 * Routes user group requests to UserGroupRestService. Groups can be listed page by page, read
 * singly, created, modified and deleted. A group's business units can be listed page by page,
 * added and removed. The group name in the URL is the key for every call below the collection
 * path: where a body also carries a group name, the controller overwrites it with the path value
 * before calling the service. List queries are packed into a new PaginationRequestParamDTO per
 * call, and creations answer 201 while everything else answers 200.
 */
package obvatia.rest.gateway.controllers;

import obvatia.dal.AbsTransactional;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.controllers.GenericController;
import obvatia.rest.exception.RestWebServicesException;
import obvatia.rest.gateway.dtos.AddUserGroupBusinessUnitRequestDTO;
import obvatia.rest.gateway.dtos.AddUserGroupRequestDTO;
import obvatia.rest.gateway.dtos.GatewayResponseDTO;
import obvatia.rest.gateway.dtos.PaginableList;
import obvatia.rest.gateway.dtos.PaginationRequestParamDTO;
import obvatia.rest.gateway.dtos.UserGroupBusinessUnitDTO;
import obvatia.rest.gateway.dtos.UserGroupDTO;
import obvatia.rest.gateway.dtos.UserGroupMinInfoDTO;
import obvatia.rest.gateway.service.UserGroupRestService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import java.sql.Timestamp;
import java.time.LocalDateTime;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST endpoints for user groups and their business units under /gateway/userGroups. Writes
 * override the class-level transaction to commit; the GETs use the class default.
 */
@RestController
@AbsTransactional
@RequestMapping("/gateway/userGroups")
public class UserGroupController implements GenericController {

    private UserGroupRestService userGroupRestService;

    /**
     * With no query parameters, the service gets cursor 0, the default sinceTimestamp converted by
     * Timestamp.valueOf in the server's time zone, and limit 500. Parameters that cannot be bound
     * fail before the method runs.
     */
    @Operation(summary = "Get new or modified user groups since {sinceTimestamp}")
    @GetMapping
    public ResponseEntity<PaginableList<UserGroupDTO>> getUserGroups (@RequestParam(defaultValue = "1970-01-01T01:00:00.000") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) LocalDateTime sinceTimestamp,
                                                                      @Parameter(name = "cursor", description = "Last cursor value returned Ex: cursor=2534") @RequestParam(defaultValue = "0") long cursor,
                                                                      @Parameter(name = "limit", description = "Number of returned records per page, Ex: limit=100. When missing, the default value is 500") @RequestParam(defaultValue = "500") int limit) {
        return new ResponseEntity<>(userGroupRestService.getUserGroups(new PaginationRequestParamDTO(cursor, Timestamp.valueOf(sinceTimestamp), limit)), HttpStatus.OK);
    }

    /**
     * GET /gateway/userGroups/g1 matches here, while /g1/businessUnits is a longer path and goes
     * to getBusinessUnits. The service result is returned with 200 without a null check.
     */
    @Operation(summary = "Retrieve a user group by its group name")
    @GetMapping(path = "/{groupName}")
    public ResponseEntity<UserGroupDTO> getUserGroup (@PathVariable String groupName) {
        return new ResponseEntity<>(userGroupRestService.getUserGroup(groupName), HttpStatus.OK);
    }

    /**
     * AddUserGroupRequestDTO extends UserGroupDTO with a business unit list, so a single call
     * carries both the group and its units to the service.
     */
    @Operation(summary = "Add a new user group, with its business units")
    @PostMapping
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> addUserGroup (@RequestBody AddUserGroupRequestDTO request) throws ServerArchipelException, RestWebServicesException {
        return new ResponseEntity<>(userGroupRestService.addUserGroup(request), HttpStatus.CREATED);
    }

    @Operation(summary = "Modify a user group")
    @PatchMapping(path = "/{groupName}")
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> modifyUserGroup (@PathVariable String groupName,
                                                               @RequestBody UserGroupDTO request) throws ServerArchipelException, RestWebServicesException {
        // The path value overwrites any group name in the body, so the URL decides which group is
        // modified.
        request.setGroupName(groupName);

        return new ResponseEntity<>(userGroupRestService.modifyUserGroup(request), HttpStatus.OK);
    }

    @Operation(summary = "Delete a user group; a group that still has users is made inactive")
    @DeleteMapping(path = "/{groupName}")
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> deleteUserGroup (@PathVariable String groupName) throws ServerArchipelException, RestWebServicesException {
        // Only the group name is set on the UserGroupMinInfoDTO, so the service receives nothing
        // but the name to find the group by.
        UserGroupMinInfoDTO request = new UserGroupMinInfoDTO();
        request.setGroupName(groupName);

        return new ResponseEntity<>(userGroupRestService.deleteUserGroup(request), HttpStatus.OK);
    }

    @Operation(summary = "Get the business units of a user group, new or modified since {sinceTimestamp}")
    @GetMapping(path = "/{groupName}/businessUnits")
    public ResponseEntity<PaginableList<UserGroupBusinessUnitDTO>> getBusinessUnits (@PathVariable String groupName,
                                                                                     @RequestParam(defaultValue = "1970-01-01T01:00:00.000") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) LocalDateTime sinceTimestamp,
                                                                                     @Parameter(name = "cursor", description = "Last cursor value returned Ex: cursor=2534") @RequestParam(defaultValue = "0") long cursor,
                                                                                     @Parameter(name = "limit", description = "Number of returned records per page, Ex: limit=100. When missing, the default value is 500") @RequestParam(defaultValue = "500") int limit) {
        // The group name travels beside the pagination object, not inside it. For example, GET
        // /gateway/userGroups/g1/businessUnits?limit=100 passes cursor 0, the default timestamp,
        // limit 100 and "g1".
        return new ResponseEntity<>(userGroupRestService.getBusinessUnits(new PaginationRequestParamDTO(cursor, Timestamp.valueOf(sinceTimestamp), limit), groupName), HttpStatus.OK);
    }

    @Operation(summary = "Add a business unit to a user group")
    @PostMapping(path = "/{groupName}/businessUnits")
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> addBusinessUnit (@PathVariable String groupName,
                                                               @RequestBody AddUserGroupBusinessUnitRequestDTO request) throws ServerArchipelException, RestWebServicesException {
        // As in modifyUserGroup, the path value replaces any groupName sent in the body, so POST
        // /gateway/userGroups/g1/businessUnits always targets g1.
        request.setGroupName(groupName);

        return new ResponseEntity<>(userGroupRestService.addBusinessUnit(request), HttpStatus.CREATED);
    }

    @Operation(summary = "Remove a business unit from a user group")
    @DeleteMapping(path = "/{groupName}/businessUnits/{businessUnitCode}")
    @AbsTransactional(doCommit = true)
    public ResponseEntity<GatewayResponseDTO> deleteBusinessUnit (@PathVariable String groupName,
                                                                  @PathVariable String businessUnitCode) throws ServerArchipelException, RestWebServicesException {
        // Both keys come from the path and go to the service as plain strings; no body is read.
        return new ResponseEntity<>(userGroupRestService.deleteBusinessUnit(groupName, businessUnitCode), HttpStatus.OK);
    }
}
