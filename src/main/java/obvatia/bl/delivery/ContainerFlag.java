/*
 * Persistent flag on a container, kept as a child record (IPOChild) with a one-character database
 * flag, the container as a bare ID, a start date and free text.
 */
package obvatia.bl.delivery;

import java.sql.Date;
import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.Flag;

public class ContainerFlag extends PersistentObject implements IPOChild {

	private long containerID;
	private Date flagStartDate;
	private String freeTextItem;

	public ContainerFlag() {
	}

	public ContainerFlag(long id) {
		super(id);
	}

	public long getContainerID() {
		return containerID;
	}

	public void setContainerID(long containerID) {
		this.containerID = containerID;
	}

	public Date getFlagStartDate() {
		return flagStartDate;
	}

	public void setFlagStartDate(Date flagStartDate) {
		this.flagStartDate = flagStartDate;
	}

	public String getFreeTextItem() {
		return freeTextItem;
	}

	public void setFreeTextItem(String freeTextItem) {
		this.freeTextItem = freeTextItem;
	}

	/**
	 * Starts as 'X' for every new instance, and getDbFlag returns whatever was last set.
	 */
	private char dbFlag = 'X';

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	private Flag flag;

	/** A flag on a container; its ID is the ID of the flag (CONTAINERFLAG.FLAG_ID). */
	public ContainerFlag(Flag flag, Date flagStartDate) {
		// Throws NullPointerException when flag is null, because its ID is read first, and leaves
		// containerID and freeTextItem unset.
		super(flag.getID());
		this.flag = flag;
		this.flagStartDate = flagStartDate;
	}

	public Flag getFlag() {
		return flag;
	}

	public void setFlag(Flag flag) {
		this.flag = flag;
	}
}
