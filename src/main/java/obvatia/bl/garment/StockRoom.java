package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class StockRoom extends PersistentObject {

	private String code;
	private String name;
	private boolean volumeCheck;

	public StockRoom() {
		super();
	}

	public StockRoom(final long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(final String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public boolean isVolumeCheck() {
		return volumeCheck;
	}

	public void setVolumeCheck(final boolean volumeCheck) {
		this.volumeCheck = volumeCheck;
	}
}
