package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class Stay extends PersistentObject {

	private String description;
	private int stayNr;
	private short stayType;

	public Stay() {
		super();
	}

	public Stay(final long id) {
		super(id);
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(final String description) {
		this.description = description;
	}

	public int getStayNr() {
		return stayNr;
	}

	public void setStayNr(final int stayNr) {
		this.stayNr = stayNr;
	}

	public short getStayType() {
		return stayType;
	}

	public void setStayType(final short stayType) {
		this.stayType = stayType;
	}
}
