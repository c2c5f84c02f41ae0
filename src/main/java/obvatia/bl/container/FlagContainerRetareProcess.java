/*
 * Flags containers that are due for re-taring, as one plant process run. validate writes the
 * reason for any unmet precondition to the process log and throws; the caller then sets the
 * process status to 6 and stops. Otherwise each container from getContainerForReTareFlag is
 * checked, with the cleaning-count rule taking precedence over the days rule. At most one
 * ContainerFlag dated today is created per container, and per-flag counts of created and failed
 * flags are logged at the end.
 */
package obvatia.bl.container;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.AbsLogProcessJobPart;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.ContainerFlag;
import obvatia.bl.garment.Flag;
import obvatia.bl.plant.Plant;
import obvatia.bl.scan.AutomaticFlag;
import obvatia.dal.applicationaccess.PDPlantProcess;
import obvatia.dal.delivery.PDContainer;
import obvatia.dal.delivery.PDContainerFlag;
import obvatia.dal.delivery.PDContainerType;
import obvatia.dal.scan.PDAutomaticFlag;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSResourceBundle;

import java.sql.Date;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.util.List;

import org.springframework.stereotype.Service;

/** This process flags containers when one of this criteria is met: 
 * 		- Depending on Number of days of usage. Container is first till x days.  <br>
 * 		- Depending on Number of cleanings. Containers are first till x cleanings. <br>
 */

@Service
public class FlagContainerRetareProcess implements MethodObject {
	
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	private PDContainerType pdContainerType;
	private PDAutomaticFlag pdAutomaticFlag;
	private PDPlantProcess pdPlantProcess;
	private PDContainer pdContainer;
	private PDContainerFlag pdContainerFlag;
	
	public FlagContainerRetareProcess() {
		
	}
	
	public void flagContainerRetareProcess(PlantProcess plantProcess) throws ServerArchipelException{
		ABSResourceBundle res = ABSResourceBundle.getBundle("FlagContainerRetare_Res");
		String message;
		LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
		// Every log line of this run goes to this part, which is created under the plant process's
		// own log job.
		AbsLogProcessJobPart logPart = logProcessJob.createAbsLogProcessJobAndPart(null, res.getString("title"), plantProcess.getAbsLogProcessJob());
		message = MessageFormat.format(res.getString("msgStartProcess"), plantProcess.getPlant().getCode(), plantProcess.getPlant().getName());
		logProcessJob.writeAbsProcessLogLineToDB(logPart.getID(), message, 1);
		logProcessJob.writeAbsProcessLogLineToDB(logPart.getID(), res.getString("msgValidations"), 1);
	
		List<AutomaticFlag> flags = null;
		
		// Any exception ends the run here without further logging, including unchecked ones and
		// not only the deliberate ones thrown by validate.
		try {
			flags = validate(plantProcess, logProcessJob, logPart);
		}catch (Exception ex) {
			plantProcess.setStatus(6);
			return;
		}
				
		logProcessJob.writeAbsProcessLogLineToDB(logPart.getID(), res.getString("msgStartProcessContainers"), 1);
		
		List<Container> containers =  pdContainer.getContainerForReTareFlag();
		// An empty list ends the run after one log line, so neither the summary lines nor the end
		// entry are written.
		if(containers.isEmpty()) {
			logProcessJob.writeAbsProcessLogLineToDB(logPart.getID(), res.getString("msgNoContainersToProcess"), 1);
			return;
		}
		
		int noFlagNoDays = 0, noFlgNoCleanings = 0;
		int noFailedNoDays = 0, noFailedNoCleanings = 0;
		// validate has already found flags 47 and 48 in this same list, so neither lookup yields
		// null and the summary lines can dereference both.
		AutomaticFlag flagReTareNoDays =  flags.stream().filter(f -> f.getID() == 47L)
				.findFirst().orElse(null);		
		AutomaticFlag flagReTareNoCleanings =  flags.stream().filter(f -> f.getID() == 48L)
				.findFirst().orElse(null);
		
		// Computed once, so every flag created in this run carries the same date.
		Date currentDate = Date.valueOf(LocalDate.now());
		// Read once per run; only level 6 adds a log line for each created flag.
		int debugLevel = getDebugLevel();
		
		for(Container ct : containers) {
			boolean createFlag48 = isFlagNoCleanings(ct);
			// The days rule is checked only when the cleanings rule does not apply, so a container
			// gets at most one flag and is counted under exactly one of them.
			boolean createFlag47 = createFlag48 ? false : isFlagNoDays(ct);
			
			Flag flag = getAddedFlag(flagReTareNoDays, flagReTareNoCleanings, createFlag47, createFlag48);
			
			if(flag != null) {
				ContainerFlag cf = new ContainerFlag(flag, currentDate);
				cf.setContainerID(ct.getID()); 
				// Each creation is guarded on its own, so a failure is counted and logged at level
				// 3 and the loop continues with the next container.
				try {
					pdContainerFlag.create(cf);
				
					noFlagNoDays = noFlagNoDays + (createFlag47 ? 1 : 0);
					noFlgNoCleanings = noFlgNoCleanings + (createFlag48 ? 1 : 0);
					
					writeContainerFlagAdded(res, logProcessJob, logPart, debugLevel, ct, flag);
				}catch(Exception ex) {
					noFailedNoDays = noFailedNoDays + (createFlag47 ? 1 : 0);
					noFailedNoCleanings = noFailedNoCleanings + (createFlag48 ? 1 : 0);
					
					message = MessageFormat.format(res.getString("msgAddedContainerFlag"), flag.getCode()
							, ct.getPrimaryID());
					logProcessJob.writeAbsProcessLogLineToDB(logPart.getID(), message, 3);
				}
			}
		}
		logProcessJob.writeAbsProcessLogLineToDB(logPart.getID(), res.getString("msgFinishProcess") , 1);
		
		// The "selected" counts add created and failed flags together; the lines after report
		// created and failed counts separately.
		message = MessageFormat.format(res.getString("msgNoContainersSelectedForFlag")
				, noFlagNoDays + noFailedNoDays, flagReTareNoDays.getFlag().getCode());
		logProcessJob.writeAbsProcessLogLineToDB(logPart.getID(), message, 1);

		message = MessageFormat.format(res.getString("msgNoContainersSelectedForFlag")
				, noFlgNoCleanings + noFailedNoCleanings, flagReTareNoCleanings.getFlag().getCode());
		logProcessJob.writeAbsProcessLogLineToDB(logPart.getID(), message, 1);

		message = MessageFormat.format(res.getString("msgTotalContainersFlagged")
				, noFlagNoDays, flagReTareNoDays.getFlag().getCode());
		logProcessJob.writeAbsProcessLogLineToDB(logPart.getID(), message, 1);
		
		message = MessageFormat.format(res.getString("msgTotalContainersFlagged")
				, noFlgNoCleanings, flagReTareNoCleanings.getFlag().getCode());
		logProcessJob.writeAbsProcessLogLineToDB(logPart.getID(), message, 1); 

		message = MessageFormat.format(res.getString("msgNoFailed")
				, noFailedNoDays, flagReTareNoDays.getFlag().getCode());
		logProcessJob.writeAbsProcessLogLineToDB(logPart.getID(), message, 1);

		message = MessageFormat.format(res.getString("msgNoFailed")
				, noFailedNoCleanings, flagReTareNoCleanings.getFlag().getCode());
		logProcessJob.writeAbsProcessLogLineToDB(logPart.getID(), message, 1);

		message = MessageFormat.format(res.getString("msgEndProcess"), plantProcess.getPlant().getCode(), 
				plantProcess.getPlant().getName());
		// The end message is recorded as a new log part under the same process job, not as a line
		// in logPart.
		logProcessJob.createAbsLogProcessJobAndPart(null, message, plantProcess.getAbsLogProcessJob());
	
		
	}

	/**
	 * True when the type schedules a re-tare every N cleanings (N > 0) and the disinfection count
	 * is a positive multiple of N. Example: with N = 50 it is true at 50 and 100, and false at 0,
	 * 49 and 120. The N > 0 test comes first, so the modulo never divides by zero.
	 */
	private static boolean isFlagNoCleanings(Container ct) {
		return (ct.getContainerType().getScheduledReTareCleanings() > 0
				&& ct.getNumberOfDesinfections() >= ct.getContainerType().getScheduledReTareCleanings()
				&& ct.getNumberOfDesinfections()%ct.getContainerType().getScheduledReTareCleanings() == 0);
	}

	/**
	 * A type with 0 scheduled days never triggers. With 30 days counted from day D, the end date
	 * is D + 29, and the container is due from day D + 30 onward.
	 */
	private static boolean isFlagNoDays(Container ct) {
		
		if(ct.getContainerType().getScheduledReTareDays() > 0) {
			
			// The last re-tare timestamp is cut to its date, so the time of day is ignored. A
			// container never re-tared counts from its activation date.
			Date comparedDate = ct.getLastRetareDate() != null ? 
					Date.valueOf(ct.getLastRetareDate().toLocalDateTime().toLocalDate()) : ct.getDateActive();
			
			return comparedDate.toLocalDate().plusDays(ct.getContainerType().getScheduledReTareDays() - 1L)
					.isBefore(LocalDate.now());
		}
		return false;

	}

	/**
	 * Any exception while reading DEBUG_LEVEL yields 0, which suppresses the per-container log
	 * lines.
	 */
	private int getDebugLevel() {
		int debugLevel;
		try {
			debugLevel = systemSettingsAndModulesMgr.getIntSettingValue("DEBUG_LEVEL");
		}catch(Exception e ) {
			debugLevel = 0;
		}
		return debugLevel;
	}

	/**
	 * Returns the days flag when createFlag47 is true, otherwise the cleanings flag when
	 * createFlag48 is true, and otherwise null. The caller never passes both as true.
	 */
	private static Flag getAddedFlag(AutomaticFlag flagReTareNoDays, AutomaticFlag flagReTareNoCleanings,
			boolean createFlag47, boolean createFlag48) {
		
		if(createFlag47) return flagReTareNoDays.getFlag();
		if(createFlag48) return flagReTareNoCleanings.getFlag();
		
		return null;
	}

	private static void writeContainerFlagAdded(ABSResourceBundle res, 
			LogProcessJob logProcessJob,	AbsLogProcessJobPart logPart, int debugLevel, Container ct,
			Flag flag) throws ServerArchipelException {
		if(debugLevel == 6) {
			String message = MessageFormat.format(res.getString("msgAddedContainerFlag"), flag.getCode()
					, ct.getPrimaryID());
			logProcessJob.writeAbsProcessLogLineToDB(logPart.getID(), message, 1);
		}
	}
	
	/**
	 * Checks run in order and stop at the first failure: no other plant in progress for process
	 * 188, CONTAINERRECORDINGACTIVE on, an active container type present, and both flag 47 and
	 * flag 48 linked. Each failure logs its reason at level 1 and throws with an empty message,
	 * which the caller uses only as a stop signal.
	 */
	private List<AutomaticFlag> validate(PlantProcess plantProcess, LogProcessJob logProcessJob,
			AbsLogProcessJobPart logPart) throws ServerArchipelException {
		ABSResourceBundle res = ABSResourceBundle.getBundle("FlagContainerRetare_Res");
		String message;
		
		Plant otherPlantInProgress = pdPlantProcess.getOtherPlantProcessInProgress(188, 
				plantProcess.getPlant().getID());
		if(otherPlantInProgress != null) {
			message = MessageFormat.format(res.getString("msgOtherPlantInProgress"), 
					otherPlantInProgress.getCode(), otherPlantInProgress.getName());
			logProcessJob.writeAbsProcessLogLineToDB(logPart.getID(), message, 1);
			throw new ServerArchipelException("");
		}
		
		if (!systemSettingsAndModulesMgr.getBooleanSettingValue("CONTAINERRECORDINGACTIVE")) {
			logProcessJob.writeAbsProcessLogLineToDB(logPart.getID(), res.getString("msgNoCONTAINERRECORDINGACTIVE"), 1);
			throw new ServerArchipelException("");
		}
		
		if(!pdContainerType.existsActiveContainerType()) {
			logProcessJob.writeAbsProcessLogLineToDB(logPart.getID(), res.getString("msgNoActiveContainerTypes"), 1);
			throw new ServerArchipelException("");
		}
		
		List<AutomaticFlag> flags = pdAutomaticFlag.getFlagsLinkedToAutomaticFlagForContainerReTare();
		
		AutomaticFlag flagReTareNoDays =  flags.stream().filter(f -> f.getID() == 47L)
				.findFirst().orElse(null);
		if (flagReTareNoDays == null) {
			logProcessJob.writeAbsProcessLogLineToDB(logPart.getID(), res.getString("msgNoFlagReTareNoDays"), 1);
			throw new ServerArchipelException("");
		}
		AutomaticFlag flagReTareNoCleanings =  flags.stream().filter(f -> f.getID() == 48L)
				.findFirst().orElse(null);
		 
		if (flagReTareNoCleanings == null) {
			logProcessJob.writeAbsProcessLogLineToDB(logPart.getID(), res.getString("msgNoFlagReTareNoCleanings"), 1);
			throw new ServerArchipelException("");
		}
		
		// Returns the whole list so the caller can pick out both flags again without another
		// query.
		return flags;
	}
	
	
		

}
