package obvatia.dal.applicationaccess;

import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.exceptions.ServerArchipelException;

import java.util.HashMap;

import org.springframework.stereotype.Repository;

/**
 * Reads USERACCESSRIGHTSLIST: the access right (ACCESSRIGHT) of a user group to each control of a
 * dialog (CONTROLNAME).
 */
@Repository
public class PDUserAccessRightsList implements IPersistenceDelegateBasic {

	/** The controls of the dialog with the access right of the user's group (controls not listed: no restriction). */
	public HashMap<String, Integer> getAccessRights(long userId, String dialogCode) throws ServerArchipelException {
		HashMap<String, Integer> rights = new HashMap<>();
		for (Object[] row : DbUtils.queryRows("select L.CONTROLNAME, L.ACCESSRIGHT from USERACCESSRIGHTSLIST L "
				+ "join SYSTEMUSER U on U.USERGROUP_ID = L.USERGROUP_ID join DIALOGS D on D.DIALOG_ID = L.DIALOG_ID "
				+ "where U.SYSTEMUSER_ID = ? and D.CODE = ?", userId, dialogCode)) {
			rights.put((String) row[0], (int) DbUtils.asLong(row[1]));
		}
		return rights;
	}
}
