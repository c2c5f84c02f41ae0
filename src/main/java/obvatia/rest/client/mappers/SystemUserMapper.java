/*
 * Maps a user profile's name, full name, language and status flags to and from its resource,
 * converting the language through LanguageMapper. Unlike the other mappers here, it copies no
 * system user ID or timestamp.
 */
package obvatia.rest.client.mappers;

import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.SystemUserResource;

import org.springframework.stereotype.Service;

@Service
public class SystemUserMapper implements GenericMapper<SystemUserResource, SysUserProfile> {
    private LanguageMapper languageMapper;

    @Override
    public void updateResourceFromPO(SystemUserResource res, SysUserProfile po) throws ServerArchipelException {
        res.setFullName(po.getFullName());
        // The profile's name becomes the resource's user name, and updatePOFromResource maps it
        // back the same way.
        res.setUserName(po.getName());
        res.setLanguage(languageMapper.getResourceFromPO(po.getLanguage()));
        res.setActive(po.isActive());
        res.setLockedOut(po.isLockedOut());
        res.setWeightOverride(po.getWeightOverride());
    }

    @Override
    public void updatePOFromResource(SysUserProfile po, SystemUserResource res) throws ServerArchipelException {
        po.setFullName(res.getFullName());
        po.setName(res.getUserName());
        po.setLanguage(languageMapper.getPOFromResource(res.getLanguage()));
        // The active flag, the locked-out flag and the weight override are all taken directly from
        // the client resource.
        po.setActive(res.isActive());
        po.setLockedOut(res.isLockedOut());
        po.setWeightOverride(res.getWeightOverride());
    }
}
