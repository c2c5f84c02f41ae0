/*
 * Extends DTOCode with constructors that leave the code or description null, and takes the
 * description text out of a DescriptionObject when one is given.
 */
package obvatia.dto;

import obvatia.bl.DescriptionObject;

/** An ID with its code and description (plain, or in the session's language), for lists and lookups. */
public class DTOCodeDesc extends DTOCode {

	private static final long serialVersionUID = 1L;

	public DTOCodeDesc(long id) {
		super(id, null, null);
	}

	public DTOCodeDesc(long id, String code) {
		super(id, code, null);
	}

	public DTOCodeDesc(long id, String code, String description) {
		super(id, code, description);
	}

	public DTOCodeDesc(long id, String code, DescriptionObject description) {
		// A null DescriptionObject yields a null description instead of a NullPointerException.
		super(id, code, description == null ? null : description.getDescription());
	}

	/** Takes the description in a language as the description to show. */
	public void addDescription(DescriptionObject description) {
		// Replaces any earlier description, and sets null when null is passed.
		setDescription(description == null ? null : description.getDescription());
	}
}
