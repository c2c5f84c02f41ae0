/*
 * A persistent row whose id is the plant process id, pairing that process with an
 * ApplicationServer and a lastUpdated time. toString prints the two ids.
 */
package obvatia.bl.applicationaccess;

import java.sql.Timestamp;

import obvatia.bl.PersistentObject;

/**
 * A plant process that an application server runs now (FAILOVERPROCESS), keyed by the plant
 * process: the master restarts it elsewhere when its server stops answering.
 */
public class FailOverProcess extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private PlantProcess plantProcess;
	private ApplicationServer applicationServer;
	private Timestamp lastUpdated;

	public FailOverProcess() {
	}

	/**
	 * The id passed in is a plant process id, so the row id and the plant process id are one and
	 * the same.
	 */
	public FailOverProcess(long plantProcessId) {
		super(plantProcessId);
	}

	public FailOverProcess(PlantProcess plantProcess, ApplicationServer applicationServer) {
		// super(plantProcess.getID()) runs first, so a null plantProcess throws
		// NullPointerException; applicationServer may be null.
		super(plantProcess.getID());
		this.plantProcess = plantProcess;
		this.applicationServer = applicationServer;
	}

	public PlantProcess getPlantProcess() {
		return plantProcess;
	}

	public void setPlantProcess(PlantProcess plantProcess) {
		// Does not touch the id, so after this call the row id and getPlantProcess().getID() can
		// differ.
		this.plantProcess = plantProcess;
	}

	public ApplicationServer getApplicationServer() {
		return applicationServer;
	}

	public void setApplicationServer(ApplicationServer applicationServer) {
		this.applicationServer = applicationServer;
	}

	public Timestamp getLastUpdated() {
		return lastUpdated;
	}

	public void setLastUpdated(Timestamp lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

	@Override
	public String toString() {
		// Example: process 42 on server 7 prints FailOverProcess[plantProcess=42, server=7]; with
		// no server the server part is left out.
		return "FailOverProcess[plantProcess=" + getID() + (applicationServer == null ? "" : ", server=" + applicationServer.getID()) + "]";
	}
}
