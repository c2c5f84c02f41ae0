/*
 * Extends the progress proxy so every message also goes to a ScheduledProcessLogFile built in the
 * constructor. Where the log goes is taken from a plant setting, or from a given AbsLogProcessJob;
 * when the setting is neither -1 nor 1, a database job record is created through the LogProcessJob
 * bean and its ID is passed to the log file. Each message is sent to the callback first, then
 * written to the log in a finally block, so the log still gets it if the callback path throws.
 * endProcess closes the log file too, unless the session is logging out.
 */
package obvatia.util;

import obvatia.bl.Main;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ContextAbsLogProcessJobCreation;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class ProxyCallbackProgressListenerWithLogger  extends ProxyCallbackProgressListener
{	
	/**
	 * Null-checked before each use.
	 */
	ScheduledProcessLogFile processingLog = null;

	/**
	 * Its -1 initializer runs right after super(pl) and before the prepare call in each
	 * constructor, so the ID set during preparation is not overwritten.
	 */
	private long absLogProcessJobID = -1;
	
	/**
	 * A plantId of zero or less falls back to the session's current plant.
	 */
	public ProxyCallbackProgressListenerWithLogger(CallbackObject pl, long webServiceLogId, String logName, Session session, boolean useDefaultFolder, long plantId) throws ServerArchipelException {
		super(pl);
		processingLog = prepareScheduledProcessLogFile(webServiceLogId, logName, session, useDefaultFolder, plantId);
	}
	
	public ProxyCallbackProgressListenerWithLogger(CallbackObject pl, long webServiceLogId, String logName, Session session, boolean useDefaultFolder) throws ServerArchipelException {
		super(pl);
		processingLog = prepareScheduledProcessLogFile(webServiceLogId, logName, session, useDefaultFolder, -1);
	}
	
	/**
	 * Delegates with useDefaultFolder false, so the log goes into a subfolder named after logName.
	 */
	public ProxyCallbackProgressListenerWithLogger(CallbackObject pl, String dialogCode, String logName, Session session) throws ServerArchipelException {
        this(pl, dialogCode, logName, session, false);
	}

    public ProxyCallbackProgressListenerWithLogger(CallbackObject pl, String dialogCode, String logName, Session session, boolean useDefaultFolder) throws ServerArchipelException {
        super(pl);
        processingLog = prepareScheduledProcessLogFile(dialogCode, logName, session, useDefaultFolder);
	}
	
	/**
	 * Takes an existing job instead of creating one; no session or plant setting is read.
	 */
	public ProxyCallbackProgressListenerWithLogger(CallbackObject pl, AbsLogProcessJob absLogProcessJob, String logName, boolean useDefaultFolder) throws ServerArchipelException {
		super(pl);
		processingLog = prepareScheduledProcessLogFile(absLogProcessJob, logName, useDefaultFolder);
	}
	
	public long getAbsLogProcessJobID() {
		return absLogProcessJobID;
	}

	public void setAbsLogProcessJobID(long absLogProcessJobID) {
		this.absLogProcessJobID = absLogProcessJobID;
	}
	
	/**
	 * Has an effect only when the log file exists.
	 */
	public void setRouteControlID(long routeControlID)
	{
		if (processingLog!=null)
			processingLog.setRouteControlID(routeControlID);
	}

    private ScheduledProcessLogFile prepareScheduledProcessLogFile(String dialogCode, String logName, Session session, boolean useDefaultFolder) throws ServerArchipelException {
        // Reads the destination setting from the plant of the session's current business unit.
        int settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(session.getCurrentBusinessUnit().getPlant());
        AbsLogProcessJob absLogProcessJob = null;

        if (settingLogDestination > -1 && settingLogDestination != 1) //absLogProcessJob should be null if no need to write in database
        {
            LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
            ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation(dialogCode);
            absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
            // Stays -1 when the job factory returns null, and the log file is then built with -1.
            absLogProcessJobID = (absLogProcessJob != null ? absLogProcessJob.getID() : -1);
        }
        // Minute-precision stamp: year, month and day digits, '_', hour, 'h', minutes.
        String timeStamp = DateTimeFormatter.ofPattern("yyyyMMdd'_'HH'h'mm").format(LocalDateTime.now());
		return initiateProcessingLog(dialogCode, logName, useDefaultFolder, settingLogDestination, timeStamp);
    }
    
    private ScheduledProcessLogFile prepareScheduledProcessLogFile(long webServiceLogId, String logName, Session session, boolean useDefaultFolder, long plantId) throws ServerArchipelException 
    {
    	if (plantId <= 0) 
    	{
    		plantId = session.getCurrentPlantID();
    	}
        int settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(new Plant(plantId));
        AbsLogProcessJob absLogProcessJob = null;

        if (settingLogDestination > -1 && settingLogDestination != 1) //absLogProcessJob should be null if no need to write in database
        {
            LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
            ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation(webServiceLogId, plantId);
            absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
            absLogProcessJobID = (absLogProcessJob != null ? absLogProcessJob.getID() : -1);
        }

		String timeStamp = DateTimeFormatter.ofPattern("yyyyMMdd'_'HH'h'mm").format(LocalDateTime.now());
		// dialogCode is null here, so only the log name can enable route-control logging.
		return initiateProcessingLog(null, logName, useDefaultFolder, settingLogDestination, timeStamp);
    }
	
	private ScheduledProcessLogFile prepareScheduledProcessLogFile(AbsLogProcessJob absLogProcessJob, String logName, boolean useDefaultFolder) throws ServerArchipelException {
		// With no job the destination is 1, the value for which the other paths create no database
		// record; a job gives 2 when it also writes to file, else 0.
		int settingLogDestination = 1;
		if (absLogProcessJob != null) {
			absLogProcessJobID = absLogProcessJob.getID();
			settingLogDestination = absLogProcessJob.isWriteAlsoInFile() ? 2 : 0;
		}

		// Adds seconds and an 'm' after the minutes, so runs within the same minute get distinct
		// stamps.
		String timeStamp = DateTimeFormatter.ofPattern("yyyyMMdd'_'HH'h'mm'm'ss").format(LocalDateTime.now());
		return initiateProcessingLog(null, logName, useDefaultFolder, settingLogDestination, timeStamp);
	}

	private ScheduledProcessLogFile initiateProcessingLog(String dialogCode, String logName, boolean useDefaultFolder, int settingLogDestination, String timeStamp) throws ServerArchipelException 
	{
		ScheduledProcessLogFile pl;
		if (!useDefaultFolder) 
		{
			String folder = logName;
			// With an empty log folder, the folder is just logName; otherwise logName is joined
			// under it.
			if (ABSFolders.getInstance().getLogFolder().length() > 0) 
			{
				folder = ABSFolders.getInstance().getLogFolder() + File.separatorChar + folder;
			}
			pl = new ScheduledProcessLogFile(logName, timeStamp, absLogProcessJobID, settingLogDestination, folder);
		} 
		else 
		{
			// A null folder is passed, which ScheduledProcessLogFile handles for the
			// default-folder case.
			pl = new ScheduledProcessLogFile(logName, timeStamp, absLogProcessJobID, settingLogDestination, null);
		}
		// Route-control IDs are logged only for the dialog codes RouteStatusControl or Settlement,
		// or for the two REST-service log names listed.
		pl.setLoggingRouteControlId("RouteStatusControl".equals(dialogCode) || "Settlement".equals(dialogCode) || "GeneratePackingNotesFromRestService".equals(logName) || "ProcessDeliveryNotesFromRestService".equals(logName));
		return pl;
	}

	@Override
	public void setMessage(String msg)
	{
		try
		{
			// Runs first so the callback gets the message even if writing the log fails.
			super.setMessage(msg);
		}
		finally
		{
			if (processingLog!=null)
			{
				try
				{
					// message levels: 3 for errors ('~'), 2 for warnings ('^'), 1 otherwise
					if (msg != null && msg.length() > 0 && (msg.charAt(0) == '~' || msg.charAt(0) == '^')) {
						if (msg.charAt(0) == '~')
							processingLog.addMessageLine(msg.substring(1), 3, true);
						else
							processingLog.addMessageLine(msg.substring(1), 2, true);
					} else
						processingLog.addMessageLine(msg, 1, true);
					// pl here is the inherited callback; once it reports cancelled, every later
					// message adds a "Process cancelled." line.
					if (pl != null && pl.isProcessCancelled())
						processingLog.addMessageLine("Process cancelled.", 1, true);

				} catch (ServerArchipelException ex) {
					ExceptionHandlerServer.handleWithLogOnly(ex, "");
				}
			}
		}
	}
	
	/**
	 * Sends the message to the callback as a normal message but logs it at level 5, with any
	 * marker removed.
	 */
	public void setDebugMessage(String msg)
	{
		try
		{
			super.setMessage(msg);
		}
		finally
		{
			if (processingLog!=null)
			{
				try
				{
					String str = msg;
					if (msg!=null && msg.length()>0 && (msg.charAt(0)=='~' || msg.charAt(0)=='^'))
					{
						str = msg.substring(1);
					}
					
					processingLog.addMessageLine(str, 5, true);
															
				}catch(ServerArchipelException ex)
				{
					ExceptionHandlerServer.handleWithLogOnly(ex, "");
				}
			}
		}
	}
	
	@Override
	public void endProcess(Session session)
	{
		// The same logout check is repeated in the finally block, so after a logout neither the
		// callback nor the log file is ended.
		try
		{
			// after a logout, we should not execute session methods
			if(session == null || !session.isLogout())
			{
				super.endProcess(session);
			}
		}finally
		{
			if (session == null || !session.isLogout())
			{
				if(processingLog!=null)
				{
					try 
					{
						// Runs even when super.endProcess throws, so the log file is still ended.
						processingLog.end();
					} catch (ServerArchipelException e) 
					{
						ExceptionHandlerServer.handleWithLogOnly(e, "");
					}
				}
			}
		}
	}	
}
