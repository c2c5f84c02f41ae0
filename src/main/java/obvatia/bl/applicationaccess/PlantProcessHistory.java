/*
 * Records a single run of a PlantProcess, with the application server it is tied to, its start and
 * end timestamps and a status code. It only stores and returns values; runs are matched to their
 * process through the plantProcess reference.
 */
package obvatia.bl.applicationaccess;

import java.sql.Timestamp;

import obvatia.bl.PersistentObject;

/** One run of a plant process (PLANTPROCESSHISTORY): when it started and ended, and its status. */
public class PlantProcessHistory extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private PlantProcess plantProcess;
	/**
	 * A separate reference from the servers held on the PlantProcess, so each run keeps its own
	 * server.
	 */
	private ApplicationServer applicationServer;
	private Timestamp startTimestamp;
	/**
	 * Stays null until set, so a run still going can be told from a finished one by a null end.
	 */
	private Timestamp endTimestamp;
	private int status;

	public PlantProcessHistory() {
	}

	public PlantProcessHistory(long id) {
		super(id);
	}

	public PlantProcess getPlantProcess() {
		return plantProcess;
	}

	public void setPlantProcess(PlantProcess plantProcess) {
		this.plantProcess = plantProcess;
	}

	public ApplicationServer getApplicationServer() {
		return applicationServer;
	}

	public void setApplicationServer(ApplicationServer applicationServer) {
		this.applicationServer = applicationServer;
	}

	public Timestamp getStartTimestamp() {
		return startTimestamp;
	}

	public void setStartTimestamp(Timestamp startTimestamp) {
		this.startTimestamp = startTimestamp;
	}

	public Timestamp getEndTimestamp() {
		return endTimestamp;
	}

	public void setEndTimestamp(Timestamp endTimestamp) {
		this.endTimestamp = endTimestamp;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
