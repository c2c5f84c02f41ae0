/*
 * Holds a stock room's code, name and setting flags, plus an int for the level it is defined at,
 * as plain state with getters and setters. StockDefinitionPerItem and StockRoomLocation point to
 * it, and StockRoomService builds bare instances of it from IDs.
 */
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

	/**
	 * Like the other flags, this defaults to false until it is set.
	 */
	private boolean fixedStockroom;

	public boolean isFixedStockroom() {
		return fixedStockroom;
	}

	public void setFixedStockroom(final boolean fixedStockroom) {
		this.fixedStockroom = fixedStockroom;
	}

	/**
	 * An int level with no constants in this class; it is 0 until set.
	 */
	private int stockroomDefinedAtLevel;

	public int getStockroomDefinedAtLevel() {
		return stockroomDefinedAtLevel;
	}

	public void setStockroomDefinedAtLevel(final int stockroomDefinedAtLevel) {
		this.stockroomDefinedAtLevel = stockroomDefinedAtLevel;
	}

	/**
	 * Read through isStockroomIsNotOfPLPC, with the name as it stands.
	 */
	private boolean stockroomIsNotOfPLPC;

	public boolean isStockroomIsNotOfPLPC() {
		return stockroomIsNotOfPLPC;
	}

	public void setStockroomIsNotOfPLPC(final boolean stockroomIsNotOfPLPC) {
		this.stockroomIsNotOfPLPC = stockroomIsNotOfPLPC;
	}

	private boolean useWorkorderPicking;

	public boolean isUseWorkorderPicking() {
		return useWorkorderPicking;
	}

	public void setUseWorkorderPicking(final boolean useWorkorderPicking) {
		this.useWorkorderPicking = useWorkorderPicking;
	}
}
