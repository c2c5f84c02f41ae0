/*
 * Serializable pair of language lists sent together: one with every language and one with the
 * licensed ones. There are no defaults, so both lists are null until set.
 */
package obvatia.bl.applicationaccess;

import java.io.Serializable;
import java.util.List;

import obvatia.bl.customer.Language;

/** The languages of the database and those that the licence allows, as the clients ask for them together. */
public class ClientLanguagesDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Lists are stored and returned as given, not copied, so a change made through one holder is
	 * seen by every holder.
	 */
	private List<Language> allLanguages;
	private List<Language> allLicenseLanguages;

	public List<Language> getAllLanguages() {
		return allLanguages;
	}

	public void setAllLanguages(List<Language> allLanguages) {
		this.allLanguages = allLanguages;
	}

	public List<Language> getAllLicenseLanguages() {
		return allLicenseLanguages;
	}

	public void setAllLicenseLanguages(List<Language> allLicenseLanguages) {
		this.allLicenseLanguages = allLicenseLanguages;
	}
}
