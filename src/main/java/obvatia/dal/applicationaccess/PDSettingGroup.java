/*
 * Lists the distinct non-null GROUPNAME values of SYSTEMSETTING, sorted by name, as SettingGroup
 * objects; it writes nothing.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.SettingGroup;
import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/** Reads the groups of the system settings (the GROUPNAMEs that SYSTEMSETTING uses). */
@Repository
public class PDSettingGroup implements IPersistenceDelegateBasic {

	public List<SettingGroup> getSettingCollection() throws ServerArchipelException {
		List<SettingGroup> groups = new ArrayList<>();
		// Each row holds a single column, the group name, which is cast to String.
		for (Object[] row : DbUtils.queryRows("select distinct GROUPNAME from SYSTEMSETTING where GROUPNAME is not null order by GROUPNAME")) {
			groups.add(new SettingGroup((String) row[0]));
		}
		return groups;
	}
}
