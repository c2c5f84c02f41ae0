/*
 * Header of one process run's log. It records where the run came from (plant, process,
 * workstation, dialog, mobile device, web service log), its source, and its start and end times.
 * The lines are not held here. Each AbsLogProcessJobPart points to this job and holds its own
 * lines, so the parts lead to the job, not the other way round.
 */
package obvatia.bl.applicationaccess;

import java.sql.Timestamp;

import lombok.Getter;
import lombok.Setter;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.WebServiceLog;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.plant.Plant;

/**
 * The log, in the database, of one run of a process; its parts hold the lines.
 */
public class AbsLogProcessJob extends PersistentObject {

	/**
	 * Lombok generates the getter and setter of these two fields at compile time, unlike the
	 * hand-written accessors below.
	 */
	@Getter @Setter private MobileDevice mobileDevice;
	@Getter @Setter private WebServiceLog webServiceLog;

	private static final long serialVersionUID = 1L;

	/**
	 * Only a flag, false by default; nothing in this class writes a file.
	 */
	private boolean writeAlsoInFile;
	private String logSource;
	private Timestamp startTimestamp;
	/**
	 * Null while the run has no end time set.
	 */
	private Timestamp endTimestamp;
	private Plant plant;
	private PlantProcess plantProcess;
	private Workstation workstation;
	private Dialogs dialog;

	public AbsLogProcessJob() {
	}

	public AbsLogProcessJob(long id) {
		super(id);
	}

	public boolean isWriteAlsoInFile() {
		return writeAlsoInFile;
	}

	public void setWriteAlsoInFile(boolean writeAlsoInFile) {
		this.writeAlsoInFile = writeAlsoInFile;
	}

	public String getLogSource() {
		return logSource;
	}

	public void setLogSource(String logSource) {
		this.logSource = logSource;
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

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public PlantProcess getPlantProcess() {
		return plantProcess;
	}

	public void setPlantProcess(PlantProcess plantProcess) {
		this.plantProcess = plantProcess;
	}

	public Workstation getWorkstation() {
		return workstation;
	}

	public void setWorkstation(Workstation workstation) {
		this.workstation = workstation;
	}

	public Dialogs getDialog() {
		return dialog;
	}

	public void setDialog(Dialogs dialog) {
		this.dialog = dialog;
	}
}
