/*
 * Records process-job logging in the database. A job is created with its context: dialog, mobile
 * device, plant, plant process, workstation, web service log, the server "host:port" and the
 * current system user. Parts are attached to a job, and message lines are attached to a part. The
 * writers marked REQUIRES_NEW with doCommit run in their own committed transaction, and
 * createAbsLogProcessJobAndPart reaches them through Main.getBean. Long job-line messages and
 * general log messages are both stored as consecutive rows of at most 1000 characters.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.WebServiceLog;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServerConfig;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.PDAbsLog;
import obvatia.dal.applicationaccess.PDAbsLogProcessJob;
import obvatia.dal.applicationaccess.PDAbsLogProcessJobLine;
import obvatia.dal.applicationaccess.PDAbsLogProcessJobPart;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;

import java.sql.Timestamp;
import java.time.LocalDateTime;

import org.springframework.stereotype.Service;

@Service
@AbsTransactional
public class LogProcessJob implements MethodObject {

	/**
	 * Persists and loads job headers, and sets a job's end timestamp by job ID.
	 */
	private PDAbsLogProcessJob pdAbsLogProcessJob;

	private PDAbsLogProcessJobLine pdAbsLogProcessJobLine;

	private PDAbsLogProcessJobPart pdAbsLogProcessJobPart;

	private PDAbsLog pdAbsLog;

	/**
	 * Supplies the host name and port that form the "host:port" log source of jobs and general log
	 * entries.
	 */
	private AppServerConfig appServerConfig;

	/**
	 * Creates and stores a new process job from the given context.
	 * 
	 * @param contextAbsLogProcessJob contextAbsLogProcessJob
	 * @return the stored job, or null if it could not be created
	 */
	@AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
	public AbsLogProcessJob createAbsLogProcessJobObject(ContextAbsLogProcessJobCreation contextAbsLogProcessJob) {

		// Built before the try so the setters below can fill it in; it is replaced by null if any
		// step throws.
		AbsLogProcessJob absLogProcessJob = new AbsLogProcessJob();

		try {

			// Dialog and mobile device lookups catch and log their own failures, so an unknown
			// code leaves that reference unset instead of aborting the job.
			setDialogForContextAbsLogProcessJob(contextAbsLogProcessJob, absLogProcessJob);
			setMobileDeviceForContextAbsLogProcessJob(contextAbsLogProcessJob, absLogProcessJob);
			setPlantForContextAbsLogProcessJob(contextAbsLogProcessJob, absLogProcessJob);
			setPlantProcessForContextAbsLogProcessJob(contextAbsLogProcessJob, absLogProcessJob);
			setWorkstationForContextAbsLogProcessJob(contextAbsLogProcessJob, absLogProcessJob);
			setWebServiceLogForContextAbsLogProcessJob(contextAbsLogProcessJob, absLogProcessJob);

			absLogProcessJob.setLogSource(appServerConfig.getHostName() + ":" + appServerConfig.getPortNumber());
			// Start and end are both set to now; updateAbsLogProcessJobForEndTimestamp later moves
			// the end by job ID.
			absLogProcessJob.setStartTimestamp(Timestamp.valueOf(LocalDateTime.now()));
			absLogProcessJob.setEndTimestamp(Timestamp.valueOf(LocalDateTime.now()));
			absLogProcessJob.setSystemUserID(getCurrentSystemUser().getID());
			// The ID returned by create is copied back so that parts can be attached to this job.
			long absLogProcessJobId = pdAbsLogProcessJob.create(absLogProcessJob);
			absLogProcessJob.setID(absLogProcessJobId);

		} catch (Exception ex) {
			// Any failure, including the DAO create, yields null instead of a partly built job.
			absLogProcessJob = null;
		}
		return absLogProcessJob;

	}

	public void setPlantProcessForContextAbsLogProcessJob(ContextAbsLogProcessJobCreation contextAbsLogProcessJob,
			AbsLogProcessJob absLogProcessJob) {
		// A plant process ID of 0 or below means none, and the field is then left untouched.
		if (contextAbsLogProcessJob.getPlantProcessID() > 0) {
			absLogProcessJob.setPlantProcess(new PlantProcess(contextAbsLogProcessJob.getPlantProcessID()));
		}
	}

	/**
	 * Uses the workstation of the context, otherwise the current one, if any.
	 */
	public void setWorkstationForContextAbsLogProcessJob(ContextAbsLogProcessJobCreation contextAbsLogProcessJob,
			AbsLogProcessJob absLogProcessJob) {
		if (contextAbsLogProcessJob.getWorkstationID() > 0) {
			absLogProcessJob.setWorkstation(new Workstation(contextAbsLogProcessJob.getWorkstationID()));
		} else {
			// The current workstation is used only when it exists and has a positive ID; otherwise
			// the workstation is cleared explicitly.
			if (getCurrentWorkstation() != null && getCurrentWorkstation().getID() > 0) {
				absLogProcessJob.setWorkstation(new Workstation(getCurrentWorkstation().getID()));
			} else {
				absLogProcessJob.setWorkstation(null);
			}
		}
	}

	public void setWebServiceLogForContextAbsLogProcessJob(ContextAbsLogProcessJobCreation contextAbsLogProcessJob,
			AbsLogProcessJob absLogProcessJob) {
		// Only a positive web service log ID is linked.
		if (contextAbsLogProcessJob.getWebServiceLogID() > 0) {
			absLogProcessJob.setWebServiceLog(new WebServiceLog(contextAbsLogProcessJob.getWebServiceLogID()));
		}
	}

	/**
	 * Uses the plant of the context, otherwise the current plant.
	 */
	public void setPlantForContextAbsLogProcessJob(ContextAbsLogProcessJobCreation contextAbsLogProcessJob,
			AbsLogProcessJob absLogProcessJob) {
		if (contextAbsLogProcessJob.getPlantID() > 0) {
			absLogProcessJob.setPlant(new Plant(contextAbsLogProcessJob.getPlantID()));
		} else {
			{
				absLogProcessJob.setPlant(new Plant(getCurrentPlant().getID()));
			}
		}
	}

	public void setMobileDeviceForContextAbsLogProcessJob(ContextAbsLogProcessJobCreation contextAbsLogProcessJob,
			AbsLogProcessJob absLogProcessJob) {
		if (contextAbsLogProcessJob.getMobileDeviceCode() != null) {
			long mobileDeviceID;
			try {
				// Looks up MOBILEDEVICE_ID in MOBILEDEVICE by upper(CODE), limited to the
				// context's PLANT_ID.
				mobileDeviceID = HelperService.getIDByCode("MOBILEDEVICE", "MOBILEDEVICE_ID", "upper(CODE)",
						contextAbsLogProcessJob.getMobileDeviceCode(), "PLANT_ID",
						contextAbsLogProcessJob.getPlantID());
				absLogProcessJob.setMobileDevice(new MobileDevice(mobileDeviceID));
			} catch (Exception ex) {
				// The failure is only logged; the job is still created without a mobile device.
				ExceptionHandlerServer.handleWithLogOnly(ex,
						"MOBILE DEVICE CODE not found " + contextAbsLogProcessJob.getMobileDeviceCode());
			}
		}
	}

	public void setDialogForContextAbsLogProcessJob(ContextAbsLogProcessJobCreation contextAbsLogProcessJob,
			AbsLogProcessJob absLogProcessJob) {
		if (contextAbsLogProcessJob.getDialogCode() != null) {
			long dialog_id;
			try {
				// Resolves the dialog code to a dialog ID in DIALOGS; a failed lookup is only
				// logged, and the job is created without a dialog.
				dialog_id = HelperService.getIDByCode("DIALOGS", "CODE", "DIALOG_ID",
						contextAbsLogProcessJob.getDialogCode());
				absLogProcessJob.setDialog(new Dialogs(dialog_id));
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex,
						"DIALOG CODE not found " + contextAbsLogProcessJob.getDialogCode());
			}
		}
	}

	@AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
	public AbsLogProcessJobPart createAbsLogProcessJobPart(AbsLogProcessJobPart absLogProcessJobPart) {

		long absLogProcessJobPart_id = -1;
		try {
			try {
				// Loads the parent job's data into the referenced object; a failure is logged and
				// does not stop the part from being created.
				pdAbsLogProcessJob.loadInfo(absLogProcessJobPart.getAbsLogProcessJob());
			} catch (Exception ex) {
				ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
				ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrorDialogID"));
			}
			// The part is stamped with the current system user before it is stored.
			absLogProcessJobPart.setSystemUserID(getCurrentSystemUser().getID());
			absLogProcessJobPart_id = pdAbsLogProcessJobPart.create(absLogProcessJobPart);
			absLogProcessJobPart.setID(absLogProcessJobPart_id);

		} catch (Exception ex) {
			absLogProcessJobPart_id = -1;
		}
		return absLogProcessJobPart;
	}

	@AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
	public void updateAbsLogProcessJobForEndTimestamp(long absLogProcessJobID) {

		try {
			// Errors are logged and not rethrown, so a failed end-timestamp update never reaches
			// the caller.
			pdAbsLogProcessJob.updateAbsLogProcessJobForEndTimestamp(absLogProcessJobID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
		}
	}

	public void writeAbsProcessLogLineToDB(long absLogProcessJobPartID, String msg, int priority)
			throws ServerArchipelException {

		// Delegates with route control ID -1, which the full overload does not record because it
		// is not positive.
		writeAbsProcessLogLineToDB(absLogProcessJobPartID, -1, msg, priority);

	}

	/**
	 * Stores the message as one or more job lines, split into chunks of at most
	 * 1000 characters.
	 */
	@AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
	public void writeAbsProcessLogLineToDB(long absLogProcessJobPartID, long routeControlID, String msg, int priority)
			throws ServerArchipelException {

		// Nothing is written for a part ID of 0 or below, or for a null or empty message.
		if (absLogProcessJobPartID <= 0 || msg == null || "".equals(msg)) {
			return;
		}

		// A priority of -1 is stored as 1; any other value is stored as given.
		if (priority == -1) {
			priority = 1;
		}
		AbsLogProcessJobLine absLogProcessJobLine = new AbsLogProcessJobLine();

		absLogProcessJobLine.setPriority(priority);
		absLogProcessJobLine.setAbsLogProcessJobPart(new AbsLogProcessJobPart(absLogProcessJobPartID));
		absLogProcessJobLine.setSystemUserID(getCurrentSystemUser().getID());
		// Only a positive route control ID is recorded on the line.
		if (routeControlID > 0) {
			absLogProcessJobLine.setRouteControlID(routeControlID);
		}

		// Splitting repeatedly takes the first 1000 characters and writes them as a row: a
		// 2500-character message gives rows of 1000, 1000 and then the 500-character remainder.
		// The one line object is reused, so every row shares the priority, part, user and route
		// control.
		String msg1 = msg;
		int len1 = msg1.length();
		int maxLength = 1000;
		boolean prevSplit1 = true;
		while (len1 > maxLength) {
			if (len1 > maxLength) {
				String msg11 = msg1.substring(0, maxLength);
				msg1 = msg1.substring(maxLength, msg1.length());
				absLogProcessJobLine.setMessage(msg11);
				prevSplit1 = true;
			} else {
				if (!prevSplit1) {
					absLogProcessJobLine.setMessage("");
				}
				prevSplit1 = false;
			}

			// Each create call receives the reused line object holding the chunk just set.
			pdAbsLogProcessJobLine.create(absLogProcessJobLine);

			// The loop ends once the remainder is at most 1000 characters. A 2000-character
			// message therefore writes one row here and the second 1000 characters below.
			len1 = msg1.length();
		}

		// the remainder is stored only if it holds more than whitespace
		if (msg1 != null && msg1.trim().length() > 0) {
			absLogProcessJobLine.setMessage(msg1);
			pdAbsLogProcessJobLine.create(absLogProcessJobLine);
		}

	}

	public AbsLogProcessJob getAbsLogProcessJob(long absLogProcessJobID) throws ServerArchipelException {
		// Loads the job by ID; exceptions from the DAO reach the caller.
		AbsLogProcessJob absLogProcessJob = new AbsLogProcessJob(absLogProcessJobID);
		pdAbsLogProcessJob.loadInfo(absLogProcessJob);
		return absLogProcessJob;
	}

	/**
	 * Stores a general log message, split into chunks of at most 1000
	 * characters, with the stack trace of thr if given.
	 */
	@AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
	public void writeGeneralLogMessage(int priority, String line, Throwable thr) throws ServerArchipelException {

		String logSource = appServerConfig.getHostName() + ":" + appServerConfig.getPortNumber();
		AbsLog absLog = new AbsLog();
		// A plant is attached only when a session, a business unit and a current plant with a
		// positive ID all exist; otherwise the entry is stored without a plant.
		if (ServerSessionMgr.getCurrentSession() == null || getCurrentBusinessUnit() == null || getCurrentPlant() == null
				|| getCurrentPlant().getID() <= 0) {
			absLog.setPlant(null);
		} else {
			absLog.setPlant(getCurrentPlant());
		}
		// Log type 1 is fixed for every entry written here.
		absLog.setLogType(1);
		absLog.setLogSource(logSource);
		absLog.setPriority(priority);
		absLog.setMessage(line);

		if (thr != null) {
			// The stack trace object and the log are linked both ways, and every chunk's create
			// call receives the same AbsLog with this trace attached.
			absLog.setAbsLogStackTrace(new AbsLogStackTrace());
			absLog.getAbsLogStackTrace().setStackTrace(ABSStringUtils.formatStackTrace(thr));
			absLog.getAbsLogStackTrace().setAbsLog(absLog);
		}

		absLog.setSystemUserID(getCurrentSystemUser().getID());
		// A null line becomes empty, which skips both the loop and the final create, so nothing is
		// stored even when a throwable is given.
		if (absLog.getMessage() == null) {
			absLog.setMessage("");
		}

		// Uses the same 1000-character chunking as writeAbsProcessLogLineToDB, reusing the one
		// AbsLog for every row.
		String msg1 = absLog.getMessage();
		int len1 = msg1.length();
		int maxLength = 1000;
		boolean prevSplit1 = true;
		while (len1 > maxLength) {
			if (len1 > maxLength) {
				String msg11 = msg1.substring(0, maxLength);
				msg1 = msg1.substring(maxLength, msg1.length());
				absLog.setMessage(msg11);
				prevSplit1 = true;
			} else {
				if (!prevSplit1) {
					absLog.setMessage("");
				}
				prevSplit1 = false;
			}

			pdAbsLog.create(absLog);

			len1 = msg1.length();
		}

		// the remainder is stored only if it holds more than whitespace
		if (msg1 != null && msg1.trim().length() > 0) {
			absLog.setMessage(msg1);
			pdAbsLog.create(absLog);
		}

	}

	/**
	 * Creates a job part, first creating a new job if none is given.
	 */
	public AbsLogProcessJobPart createAbsLogProcessJobAndPart(String name, String processNameForJobPart,
			AbsLogProcessJob existingAbsLogProcessJob) {
		// A job that is passed in is used as is and is not reloaded.
		AbsLogProcessJob absLogProcessJob = existingAbsLogProcessJob;
		if (existingAbsLogProcessJob == null) {
			ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation(name);
			// Returns null if creation failed, and that null job is still set on the new part
			// below.
			absLogProcessJob = Main.getBean(LogProcessJob.class).createAbsLogProcessJobObject(contextAbsLogprocess);
		}

		AbsLogProcessJobPart absLogProcessJobPart = new AbsLogProcessJobPart();
		absLogProcessJobPart.setAbsLogProcessJob(absLogProcessJob);
		absLogProcessJobPart.setProcessName(processNameForJobPart);
		// The part is created in its own committed transaction; a part that fails to store comes
		// back without an ID. (Called through the bean, so that its own transaction applies.)
		absLogProcessJobPart = Main.getBean(LogProcessJob.class).createAbsLogProcessJobPart(absLogProcessJobPart);
		return absLogProcessJobPart;
	}

}
