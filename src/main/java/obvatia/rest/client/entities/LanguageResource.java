/*
 * Bean carrying a language's code and description; besides the no-argument constructor it offers
 * one that fills id, code and description at once.
 */
package obvatia.rest.client.entities;

import obvatia.bl.customer.Language;

/**
 * Resource form of Language.
 */
public class LanguageResource extends PersistentResource<Language> {
	private String code;
	private String description;

	/**
	 * Needed because declaring the three-argument constructor removes the implicit default one.
	 */
	public LanguageResource() {
	}

	public LanguageResource(long id, String code, String description) {
		// id is private in PersistentResource, so it is set through setId.
		setId(id);
		this.code = code;
		this.description = description;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
