/*
 * Writes changed data warehouse string translations as one DWH_STRING_DESC row per string and
 * language, stamping each with the current session user and one shared time.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.DescriptionObject;
import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Timestamp;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence for the translations of the data warehouse strings (DWH_STRING_DESC: one text per
 * DWH_STRING_ID and LANGUAGE_ID).
 */
@Repository
public class PDDwhString implements IPersistenceDelegateBasic {

	/**
	 * Stores the changed translations: each a DescriptionObject whose ID is the string's and whose
	 * language and text are the translation (an empty text removes it).
	 */
	public void storeAllStringDesc(List<?> changedDataTranslations) throws ServerArchipelException {
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// The session user is read once, before the loop, and used for every row.
		long sysUserID = ServerSessionMgr.getCurrentSession().getSysUserProfile().getID();
		for (Object o : changedDataTranslations) {
			DescriptionObject d = (DescriptionObject) o;
			long languageID = d.getLanguage().getID();
			// Deleting first turns each change into a replace; when the new text is null or empty
			// nothing is inserted, so the translation ends up removed.
			DbUtils.update("delete from DWH_STRING_DESC where DWH_STRING_ID = ? and LANGUAGE_ID = ?", d.getID(), languageID);
			if (d.getDescription() != null && !d.getDescription().isEmpty()) {
				DbUtils.update("insert into DWH_STRING_DESC (DWH_STRING_ID, LANGUAGE_ID, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)",
						d.getID(), languageID, d.getDescription(), sysUserID, now);
			}
		}
	}
}
