/*
 * Keeps an object's per-dialog flex field values in DIALOGFLEXFIELDVALUE, keyed by dialog name and
 * object ID. loadFlexFields reads the values into the object's map, and storeFlexFields writes the
 * map back. Both act only on objects that implement FlexFieldHolder.
 */
package obvatia.dal.billing;

import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;
import obvatia.bl.PersistentObject;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * Loads and stores the flex field values that users give to objects in a dialog (DIALOGFLEXFIELDVALUE:
 * dialog, object ID, flex field code, value). Objects that carry such values implement FlexFieldHolder.
 */
@Repository
public class PDDialogFlexFieldHelper<T extends PersistentObject> {

	/** An object with flex field values, by flex field code. */
	public interface FlexFieldHolder {
		Map<String, String> getFlexFieldValues();

		void setFlexFieldValues(Map<String, String> values);
	}

	public void loadFlexFields(T obj, String dialogName) throws ServerArchipelException {
		// Objects without flex fields are left alone.
		if (!(obj instanceof FlexFieldHolder)) {
			return;
		}
		// A LinkedHashMap keeps the code order of the query. With no rows, the holder gets an
		// empty map, which replaces whatever it had.
		Map<String, String> values = new LinkedHashMap<>();
		for (Object[] row : DbUtils.queryRows("select FLEXFIELDCODE, FLEXFIELDVALUE from DIALOGFLEXFIELDVALUE where DIALOGNAME = ? and OBJECT_ID = ? order by FLEXFIELDCODE",
				dialogName, obj.getID())) {
			values.put((String) row[0], (String) row[1]);
		}
		((FlexFieldHolder) obj).setFlexFieldValues(values);
	}

	public void storeFlexFields(T obj, String dialogName) throws ServerArchipelException {
		// A null map means there is nothing to store, and the existing rows stay; an empty map
		// deletes them all.
		if (!(obj instanceof FlexFieldHolder) || ((FlexFieldHolder) obj).getFlexFieldValues() == null) {
			return;
		}
		// Deleting and then inserting replaces the whole set, so codes removed from the map also
		// disappear from the table. Each new row is stamped with the current session's user.
		DbUtils.update("delete from DIALOGFLEXFIELDVALUE where DIALOGNAME = ? and OBJECT_ID = ?", dialogName, obj.getID());
		for (Map.Entry<String, String> value : ((FlexFieldHolder) obj).getFlexFieldValues().entrySet()) {
			DbUtils.update("insert into DIALOGFLEXFIELDVALUE (DIALOGNAME, OBJECT_ID, FLEXFIELDCODE, FLEXFIELDVALUE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?)",
					dialogName, obj.getID(), value.getKey(), value.getValue(), ServerSessionMgr.getCurrentSession().getSysUserProfile().getID(),
					new Timestamp(System.currentTimeMillis()));
		}
	}
}
