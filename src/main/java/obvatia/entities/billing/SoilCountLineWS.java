/*
 * Persistent child of a SoilCountLine that holds per-workstation counts (light frame, keypad,
 * converted, abused), the creation time and user, and the SoilCountLineNonConf entries recorded
 * against it. Like the non-conformity class, it carries a dbFlag starting at 'X' for IPOChild.
 * fillDefaultValues replaces three of the counts with -999.
 */
package obvatia.entities.billing;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.SoilCountLine;

import java.sql.Timestamp;
import java.util.List;

/**
 * A laundry soil count line is a recording of the quantity of
 * items coming to the laundry from a given Workstation.
 */

public class SoilCountLineWS extends PersistentObject implements IPOChild{
	private char dbFlag='X';
	private SoilCountLine soilCountLine;
	private Workstation workstation;
	/**
	 * The counts are plain ints with no range check; until fillDefaultValues or a setter runs they
	 * are 0.
	 */
	private int countLightFrame;
	private int countKeyPad;
	private int countConverted;
	private int countAbused;
	private Timestamp creationTimestamp;
	private long creationUserID;
	/**
	 * Starts null rather than empty, so callers must set it before iterating what
	 * getSoilCountLineNonConfList returns.
	 */
	private List<SoilCountLineNonConf> soilCountLineNonConfList;

	public SoilCountLineWS(){
	}
	
	public SoilCountLineWS(long id){
		super(id);
	}

	public SoilCountLine getSoilCountLine() {
		return soilCountLine;
	}

	public void setSoilcountLine(SoilCountLine soilCountLine) {
		this.soilCountLine = soilCountLine;
	}

	public Workstation getWorkstation() {
		return workstation;
	}

	public void setWorkstation(Workstation workstation) {
		this.workstation = workstation;
	}

	public int getCountLightFrame() {
		return countLightFrame;
	}

	public void setCountLightFrame(int countLightFrame) {
		this.countLightFrame = countLightFrame;
	}

	public int getCountKeyPad() {
		return countKeyPad;
	}

	public void setCountKeyPad(int countKeyPad) {
		this.countKeyPad = countKeyPad;
	}

	public int getCountConverted() {
		return countConverted;
	}

	public void setCountConverted(int countConverted) {
		this.countConverted = countConverted;
	}

	public int getCountAbused() {
		return countAbused;
	}

	public void setCountAbused(int countAbused) {
		this.countAbused = countAbused;
	}

	public Timestamp getCreationTimestamp() {
		return creationTimestamp;
	}

	public void setCreationTimestamp(Timestamp creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	/**
	 * Overwrites countLightFrame, countKeyPad and countConverted with -999, so calling it after
	 * real counts are set discards them. countAbused keeps its current value, which is 0 on a new
	 * instance.
	 */
	public void fillDefaultValues() {
		countLightFrame=-999;
		countKeyPad=-999;
		countConverted=-999;	
	}
	
	public long getCreationUserID() {
		return creationUserID;
	}

	public void setCreationUserID(long creationUserID) {
		this.creationUserID = creationUserID;
	}

	// NON CONFORMITIES SECTION
	public List<SoilCountLineNonConf> getSoilCountLineNonConfList() {
		return soilCountLineNonConfList;
	}

	public void setSoilCountLineNonConfList(List<SoilCountLineNonConf> soilCountLineNonConfList) {
		this.soilCountLineNonConfList = soilCountLineNonConfList;
	}
}
