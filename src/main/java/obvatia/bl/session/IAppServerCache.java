/*
 * Exposes the server's user cache as a concurrent map from system user ID to profile.
 */
package obvatia.bl.session;

import obvatia.bl.applicationaccess.SysUserProfile;
import java.util.concurrent.ConcurrentMap;

/** The caches of the application server (users, workstations, plants, flags ...). */
public interface IAppServerCache {

    ConcurrentMap<Long, SysUserProfile> getAllSysUsersInfo();
}
