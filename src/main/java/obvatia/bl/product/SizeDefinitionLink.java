/*
 * Holds only an ID and a size code, a lighter reference than SizeDefinition, with no description,
 * billing group or flags.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;

/**
 * A reference to a size, as history rows hold it.
 */
public class SizeDefinitionLink extends PersistentObject {

	private String code;

	public SizeDefinitionLink() {
	}

	public SizeDefinitionLink(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
}
