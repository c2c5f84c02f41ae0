/*
 * Describes a scheduled process for one plant: which Process it runs, how often, when it next
 * runs, its status and the servers, log job and database scripts tied to it. Callers read and set
 * the fields directly. Two helpers derive values from the fields.
 * getMillisecondsScheduledProcessFrequency turns the frequency code into a repeat interval, and
 * smallInfo builds a short text for log lines. Object fields hold references as given and are not
 * copied.
 */
package obvatia.bl.applicationaccess;

import obvatia.loadbalancer.IPlantProcess;
import obvatia.bl.PersistentObject;
import obvatia.bl.database.DatabaseScript;
import obvatia.bl.plant.Plant;

import java.sql.Time;
import java.sql.Timestamp;

/**
 * A process scheduled for a plant: its frequency, start time, next run and status (0 ready, 1 in progress, 2 done, 3 failed).
 */
public class PlantProcess extends PersistentObject implements IPlantProcess {

	private static final long serialVersionUID = 1L;

	private Process process;
	private Plant plant;
	/**
	 * A code rather than a count of minutes; getMillisecondsScheduledProcessFrequency maps it to
	 * an interval.
	 */
	private int frequency;
	private Time startTime;
	private Timestamp scheduledDateTime;
	private Timestamp lastRun;
	/**
	 * Holds the codes listed in the class comment; nothing here checks that a value is one of
	 * them.
	 */
	private int status;
	private boolean active;
	private String remark;
	private Timestamp modificationTimestamp;
	private ApplicationServer applicationServer;
	/**
	 * Kept apart from applicationServer, so the server set on the process and the one recorded as
	 * processing it can differ.
	 */
	private ApplicationServer processedByAppSrv;
	private AppServerCluster appServerCluster;
	private AbsLogProcessJob absLogProcessJob;
	/**
	 * The scheduled, pre and post scripts are independent references; any of them may stay null.
	 */
	private DatabaseScript scheduledScript;
	private DatabaseScript preScript;
	private DatabaseScript postScript;

	public PlantProcess() {
	}

	public PlantProcess(long id) {
		super(id);
	}

	public Process getProcess() {
		return process;
	}

	public void setProcess(Process process) {
		this.process = process;
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public int getFrequency() {
		return frequency;
	}

	public void setFrequency(int frequency) {
		this.frequency = frequency;
	}

	public Time getStartTime() {
		return startTime;
	}

	public void setStartTime(Time startTime) {
		this.startTime = startTime;
	}

	public Timestamp getScheduledDateTime() {
		return scheduledDateTime;
	}

	public void setScheduledDateTime(Timestamp scheduledDateTime) {
		this.scheduledDateTime = scheduledDateTime;
	}

	public Timestamp getLastRun() {
		return lastRun;
	}

	public void setLastRun(Timestamp lastRun) {
		this.lastRun = lastRun;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public Timestamp getModificationTimestamp() {
		return modificationTimestamp;
	}

	public void setModificationTimestamp(Timestamp modificationTimestamp) {
		this.modificationTimestamp = modificationTimestamp;
	}

	public ApplicationServer getApplicationServer() {
		return applicationServer;
	}

	public void setApplicationServer(ApplicationServer applicationServer) {
		this.applicationServer = applicationServer;
	}

	public ApplicationServer getProcessedByAppSrv() {
		return processedByAppSrv;
	}

	public void setProcessedByAppSrv(ApplicationServer processedByAppSrv) {
		this.processedByAppSrv = processedByAppSrv;
	}

	public AppServerCluster getAppServerCluster() {
		return appServerCluster;
	}

	public void setAppServerCluster(AppServerCluster appServerCluster) {
		this.appServerCluster = appServerCluster;
	}

	public AbsLogProcessJob getAbsLogProcessJob() {
		return absLogProcessJob;
	}

	public void setAbsLogProcessJob(AbsLogProcessJob absLogProcessJob) {
		this.absLogProcessJob = absLogProcessJob;
	}

	public DatabaseScript getScheduledScript() {
		return scheduledScript;
	}

	public void setScheduledScript(DatabaseScript scheduledScript) {
		this.scheduledScript = scheduledScript;
	}

	public DatabaseScript getPreScript() {
		return preScript;
	}

	public void setPreScript(DatabaseScript preScript) {
		this.preScript = preScript;
	}

	public DatabaseScript getPostScript() {
		return postScript;
	}

	public void setPostScript(DatabaseScript postScript) {
		this.postScript = postScript;
	}

	/** The interval of the frequencies that run every few minutes (10 to 15) or daily (20). */
	public long getMillisecondsScheduledProcessFrequency() {
		// Maps each code to minutes: for example frequency 12 gives 10 minutes and 15 gives 60.
		int minutes = switch (frequency) {
		case 10 -> 1;
		case 11 -> 5;
		case 12 -> 10;
		case 13 -> 15;
		case 14 -> 30;
		case 15 -> 60;
		// Every other code, including 20 and an unset 0, falls here and means one day (1440
		// minutes).
		default -> 24 * 60;
		};
		// The L suffix makes the product a long: 10 minutes gives 600000 ms, and the daily default
		// gives 86400000 ms.
		return minutes * 60000L;
	}

	/** A short description for log messages: id, process code and plant. */
	public String smallInfo() {
		// A null process or plant is shown as "-" instead of throwing, so the text is safe to
		// build for half-filled objects; for example an id of 7 with no process and no plant gives
		// "PlantProcess 7 (process -, plant -)".
		return "PlantProcess " + getID() + " (process " + (process == null ? "-" : process.getID() + " " + process.getDescription()) + ", plant "
				+ (plant == null ? "-" : plant.getCode()) + ")";
	}
}
