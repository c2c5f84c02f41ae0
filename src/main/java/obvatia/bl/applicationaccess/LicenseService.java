/*
 * Brings three tables in line with what the dialogs file lists: LICENSE_LANGUAGES is made equal to
 * the licence's languages, LANGUAGES gets every licence language it lacks, and DIALOGS gets the
 * file's descriptions, with DIALOGS_DESC filled where rows are missing. Languages are matched by
 * code through codesOf, and the two language methods go through the PD classes, while deletes and
 * dialog updates are plain SQL through DbUtils. Running synchroniseLicenseLanguagesWithDialogsFile
 * before synchroniseLicenseLanguagesWithCustomerLanguages and synchronizeDialogsDescriptions means
 * those two work on the updated LICENSE_LANGUAGES.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.GenericService;
import obvatia.bl.customer.Language;
import obvatia.dal.DbUtils;
import obvatia.dal.customer.PDLanguage;
import obvatia.dal.customer.PDLicenseLanguage;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Timestamp;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Keeps the database in line with the languages and dialog descriptions that the licence's dialogs
 * file holds: LICENSE_LANGUAGES, the LANGUAGES of the customers and DIALOGS_DESC.
 */
@Service
public class LicenseService extends GenericService {

	@Autowired
	private PDLicenseLanguage pdLicenseLanguage;
	@Autowired
	private PDLanguage pdLanguage;

	/** LICENSE_LANGUAGES gets the licence's languages: new ones are added, the others removed. */
	public void synchroniseLicenseLanguagesWithDialogsFile(List<Language> licenseLanguages) throws ServerArchipelException {
		// Stored {EN, FR} and licence {EN, DE} delete FR, create DE and leave EN as it is; an
		// empty licence list deletes every stored row.
		Set<String> codes = codesOf(licenseLanguages);
		Set<String> stored = new HashSet<>();
		for (Language language : pdLicenseLanguage.getCollection(null)) {
			if (codes.contains(language.getCode())) {
				stored.add(language.getCode());
			} else {
				// The delete is by code, so every row with that code goes, including duplicates.
				DbUtils.update("delete from LICENSE_LANGUAGES where CODE = ?", language.getCode());
			}
		}
		for (Language language : licenseLanguages) {
			// Set.add returns false for codes already stored or already created in this loop, so a
			// code that appears twice in the input creates only one row.
			if (stored.add(language.getCode())) {
				pdLicenseLanguage.create(language);
			}
		}
	}

	/** Every licence language is a language of the customers too (LANGUAGES). */
	public void synchroniseLicenseLanguagesWithCustomerLanguages() throws ServerArchipelException {
		// Only adds: a customer language that is not in the licence is never removed.
		Set<String> customerLanguages = codesOf(pdLanguage.getCollection(null));
		for (Language language : pdLicenseLanguage.getCollection(null)) {
			if (customerLanguages.add(language.getCode())) {
				pdLanguage.create(language);
			}
		}
	}

	/**
	 * The dialogs file's description of each known dialog (by code) becomes its description, and
	 * the description in DIALOGS_DESC of every licence language that has none yet.
	 */
	public void synchronizeDialogsDescriptions(Set<Dialogs> dialogs) throws ServerArchipelException {
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// Read once before the loop, so every DIALOGS_DESC row of one call shares the same user
		// and timestamp. The session must have a system user profile.
		long sysUserID = getSession().getSysUserProfile().getID();
		for (Dialogs dialog : dialogs) {
			// Passing 0 as the default makes an unknown code come back as 0, which the check below
			// treats as "not found".
			long dialogID = DbUtils.queryLong(0, "select DIALOG_ID from DIALOGS where CODE = ?", dialog.getCode());
			// Dialogs that are unknown or have no description are skipped, so a null never
			// overwrites an existing description.
			if (dialogID == 0 || dialog.getDescription() == null) {
				continue;
			}
			// The description in DIALOGS is always overwritten, unlike DIALOGS_DESC below.
			DbUtils.update("update DIALOGS set DESCRIPTION = ? where DIALOG_ID = ?", dialog.getDescription(), dialogID);
			// One insert-select adds a row for each licence language that has none for this
			// dialog; existing translations stay untouched. dialogID is bound twice because the
			// statement has two placeholders for it.
			DbUtils.update("insert into DIALOGS_DESC (DIALOG_ID, LICENSE_LANGUAGE_ID, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP) "
					+ "select ?, LL.LICENSE_LANGUAGE_ID, ?, ?, ? from LICENSE_LANGUAGES LL where not exists "
					+ "(select 1 from DIALOGS_DESC D where D.DIALOG_ID = ? and D.LICENSE_LANGUAGE_ID = LL.LICENSE_LANGUAGE_ID)",
					dialogID, dialog.getDescription(), sysUserID, now, dialogID);
		}
	}

	/**
	 * Codes are collected in a HashSet, so duplicates collapse, and an empty list gives an empty
	 * set.
	 */
	private static Set<String> codesOf(List<Language> languages) {
		Set<String> codes = new HashSet<>();
		for (Language language : languages) {
			codes.add(language.getCode());
		}
		return codes;
	}
}
