/*
 * Checks supervisor credentials for the client. The username and password from the query go to
 * PDSysUserProfile, and the system user it finds is mapped to a SystemUserResource and returned.
 */
package obvatia.rest.client.controllers;

import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.PDSysUserProfile;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.SystemUserResource;
import obvatia.rest.client.mappers.SystemUserMapper;
import obvatia.rest.controllers.GenericController;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/client/supervisorApproval")
@AbsTransactional
public class SupervisorApprovalController implements GenericController {

    private SystemUserMapper systemUserMapper;
    private PDSysUserProfile pdSysUserProfile;

    @GetMapping
    public SystemUserResource getSystemUser(@RequestParam String username,@RequestParam String password) throws ServerArchipelException {
        // No user object is built here, and whatever the lookup returns for the given pair is
        // passed straight to the mapper.
        return systemUserMapper.getResourceFromPO(pdSysUserProfile.findSystemUser(username,password));
    }
}
