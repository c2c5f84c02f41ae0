package obvatia.bl.applicationaccess;

import obvatia.bl.DescriptionObject;
import obvatia.bl.GenericService;
import obvatia.bl.customer.Language;
import obvatia.dal.DbUtils;
import obvatia.dal.applicationaccess.PDLicenseLanguage;
import obvatia.dal.customer.PDLanguage;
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
		Set<String> codes = codesOf(licenseLanguages);
		Set<String> stored = new HashSet<>();
		for (Language language : pdLicenseLanguage.getCollection(null)) {
			if (codes.contains(language.getCode())) {
				stored.add(language.getCode());
			} else {
				DbUtils.update("delete from LICENSE_LANGUAGES where CODE = ?", language.getCode());
			}
		}
		for (Language language : licenseLanguages) {
			if (stored.add(language.getCode())) {
				pdLicenseLanguage.create(language);
			}
		}
	}

	/** Every licence language is a language of the customers too (LANGUAGES). */
	public void synchroniseLicenseLanguagesWithCustomerLanguages() throws ServerArchipelException {
		Set<String> customerLanguages = codesOf(pdLanguage.getCollection(null));
		for (Language language : pdLicenseLanguage.getCollection(null)) {
			if (customerLanguages.add(language.getCode())) {
				pdLanguage.create(language);
			}
		}
	}

	/** The descriptions of the dialogs, per licence language, into DIALOGS_DESC. */
	public void synchronizeDialogsDescriptions(Set<Dialogs> dialogs) throws ServerArchipelException {
		Timestamp now = new Timestamp(System.currentTimeMillis());
		for (Dialogs dialog : dialogs) {
			long dialogID = DbUtils.queryLong(0, "select DIALOG_ID from DIALOGS where CODE = ?", dialog.getCode());
			if (dialogID == 0 || dialog.getAllDescriptions() == null) {
				continue;
			}
			for (DescriptionObject description : dialog.getAllDescriptions()) {
				if (description.getLanguage() == null) {
					continue;
				}
				long licenseLanguageID = DbUtils.queryLong(0, "select LICENSE_LANGUAGE_ID from LICENSE_LANGUAGES where CODE = ?",
						description.getLanguage().getCode());
				if (licenseLanguageID == 0) {
					continue;
				}
				DbUtils.update("delete from DIALOGS_DESC where DIALOG_ID = ? and LICENSE_LANGUAGE_ID = ?", dialogID, licenseLanguageID);
				DbUtils.update("insert into DIALOGS_DESC (DIALOG_ID, LICENSE_LANGUAGE_ID, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)",
						dialogID, licenseLanguageID, description.getDescription(), getSession().getSysUserProfile().getID(), now);
			}
		}
	}

	private static Set<String> codesOf(List<Language> languages) {
		Set<String> codes = new HashSet<>();
		for (Language language : languages) {
			codes.add(language.getCode());
		}
		return codes;
	}
}
