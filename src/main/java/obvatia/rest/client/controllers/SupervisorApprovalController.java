/*
 * Handles POST requests to /client/supervisorApproval: reads a username and password from the
 * request body, looks up the matching system user through the profile lookup, and returns that
 * user converted to a resource by the mapper.
 */
package obvatia.rest.client.controllers;

import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.PDSysUserProfile;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.SystemUserResource;
import obvatia.rest.client.mappers.SystemUserMapper;
import obvatia.rest.controllers.GenericController;
import obvatia.spring.security.AuthenticationRequest;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/client/supervisorApproval")
@AbsTransactional
public class SupervisorApprovalController implements GenericController {

    private SystemUserMapper systemUserMapper;
    private PDSysUserProfile pdSysUserProfile;

    @PostMapping
    public SystemUserResource getSystemUser(@RequestBody AuthenticationRequest request) throws ServerArchipelException {
        // Credentials go to the lookup as given; nothing here catches a ServerArchipelException,
        // so it reaches the caller.
        return systemUserMapper.getResourceFromPO(pdSysUserProfile.findSystemUser(request.getUsername(),request.getPassword()));
    }
}
