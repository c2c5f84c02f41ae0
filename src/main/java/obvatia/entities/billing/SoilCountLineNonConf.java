/*
 * Persistent child record of one non-conformity within a workstation soil count line. It links to
 * that line and to a reject reason, and stores a quantity with its creation time and user. It
 * meets IPOChild through getDbFlag and setDbFlag, with the flag starting at 'X'. fillDefaultValues
 * does nothing here, so quantity stays 0 on a new instance until set.
 */
package obvatia.entities.billing;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.RejectReason;

import java.sql.Timestamp;

public class SoilCountLineNonConf extends PersistentObject implements IPOChild{
	private char dbFlag='X';
	private SoilCountLineWS soilCountLineWS;
	private RejectReason rejectReason;
	private int quantity;
	private Timestamp creationTimestamp;
	private long creationUserID;


	public SoilCountLineNonConf(){
	}
	
	/**
	 * Hands the id to PersistentObject; the no-argument constructor leaves the id to the
	 * superclass default instead.
	 */
	public SoilCountLineNonConf(long id){
		super(id);
	}

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public SoilCountLineWS getSoilCountLineWS() {
		return soilCountLineWS;
	}

	public void setSoilCountLineWS(SoilCountLineWS soilCountLineWS) {
		this.soilCountLineWS = soilCountLineWS;
	}

	public RejectReason getRejectReason() {
		return rejectReason;
	}

	public void setRejectReason(RejectReason rejectReason) {
		this.rejectReason = rejectReason;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public Timestamp getCreationTimestamp() {
		return creationTimestamp;
	}

	public void setCreationTimestamp(Timestamp creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	public long getCreationUserID() {
		return creationUserID;
	}

	public void setCreationUserID(long creationUserID) {
		this.creationUserID = creationUserID;
	}

	public void fillDefaultValues() {	
	}
	
}
