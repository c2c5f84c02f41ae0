/*
 * Writes a process-log job as a text file in the temp folder and returns that file. The job is
 * loaded first, then either one part or all of its parts. A header block comes next, and then each
 * part's log lines. Every line written to the file is also sent to the progress listener through
 * flush, and the listener's process is ended before the streams are closed.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.MethodObject;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.callback.CallbackObject;
import obvatia.dal.applicationaccess.PDAbsLogProcessJob;
import obvatia.dal.applicationaccess.PDAbsLogProcessJobPart;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.HelperTools;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;

@Service()
public class ViewProcessLog implements MethodObject  {
	
	/**
	 * Data-access objects that load the job and its parts, plus the cache that turns the job's
	 * system user ID into a name.
	 */
	private PDAbsLogProcessJob pdAbsLogProcessJob = null;
	private PDAbsLogProcessJobPart pdAbsLogProcessJobPart = null;	
	private AppServerCache appServerCache = null;
	
	/**
	 * Wraps the raw callback in a progress proxy and hands off to the overload that does the work.
	 */
	public File viewProcessLog(CallbackObject pl, long abslogprocessjobId, long abslogprocessjobpartId) throws ServerArchipelException {
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		return viewProcessLog(proxyPL, abslogprocessjobId, abslogprocessjobpartId);		
	}
				
	public File viewProcessLog(ProxyCallbackProgressListener proxyPL, long abslogprocessjobId, long abslogprocessjobpartId) throws ServerArchipelException {
		ABSResourceBundle res = ABSResourceBundle.getBundle("ProcessLogForm_Res", ABSStringUtils.getLocale(getCurrentLanguage().getCode()));
		// The export charset comes from the EXPORTCHARSET setting; if reading it fails, the error
		// is only logged and setting value 0 is used instead.
		int chset = 0;
		try {
			chset = getIntSettingValue("EXPORTCHARSET");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSystemSetting") + " EXPORTCHARSET");
			chset = 0;
		}
		Charset asciiCharset = Charset.forName(ABSStringUtils.getCharsetForSystemSetting(chset));
		AbsLogProcessJob absLogProcessJob = new AbsLogProcessJob(abslogprocessjobId);
		ArrayList absLogParts = null;
		try {
			pdAbsLogProcessJob.load(absLogProcessJob);
			// A part ID of -1 means every part of the job is exported; any other value exports
			// just that single part.
			if (abslogprocessjobpartId != -1) {
				AbsLogProcessJobPart absLogProcessJobPart = new AbsLogProcessJobPart(abslogprocessjobpartId);
				pdAbsLogProcessJobPart.load(absLogProcessJobPart);
				absLogParts = new ArrayList();
				absLogParts.add(absLogProcessJobPart);
			} else {
				absLogParts = pdAbsLogProcessJobPart.loadAbsLogProcessJobParts(abslogprocessjobId);
			}
		} catch (Exception e) {
			// If the handler returns without throwing, absLogParts stays null and the file is
			// created with no content.
			ExceptionHandlerServer.handle(e);
		}
		// Falls back to the user print-jobs folder when the JVM temp directory is unset or blank.
		String tempFolder = System.getProperty("java.io.tmpdir");
		if (tempFolder == null || "".equals(tempFolder.trim())) {
			tempFolder = ABSFolders.getInstance().getUserPrintJobsFolder();
		}
				
		FileOutputStream fos = null;
		OutputStreamWriter osw = null;
		File exportFile = null;

		try {
			HelperTools.makeFolder(tempFolder);
			// The dialog code takes precedence over the process description, e.g. dialog "D1"
			// gives "D1_<millis>.txt"; with neither, the bare "ProcessLog_" name is used, with no
			// timestamp or extension.
			String exportFileName = "ProcessLog_";
			if (absLogProcessJob.getDialog() != null)
				exportFileName = absLogProcessJob.getDialog().getCode() + "_" + System.currentTimeMillis() + ".txt";
			else if ((absLogProcessJob.getPlantProcess() != null) && (absLogProcessJob.getPlantProcess().getProcess() != null))
				exportFileName = absLogProcessJob.getPlantProcess().getProcess().getDescription() + "_" + System.currentTimeMillis() + ".txt";
			exportFile = new File(new File(tempFolder), exportFileName);

			// Appends when the file already exists, which can only happen with the fixed fallback
			// name, because the other names carry the current time.
			fos = new FileOutputStream(exportFile.getAbsolutePath(), exportFile.exists());
			osw = new OutputStreamWriter(fos, asciiCharset);

			String line = null;
			if (absLogParts != null) {
				// sdf1 formats the time of each log line, and sdf formats the full date-time
				// values in the header.
				SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm:ss");
				SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
				String hlp = "";
				String hlp1 = "";

				line = res.getString("logProcessJob_ID") + " " + abslogprocessjobId;
				flush(proxyPL, osw, line);

				hlp = sdf.format(ABSCalendar.getInstance().getTime());
				line = res.getString("logDateTime") + " " + hlp;
				flush(proxyPL, osw, line);

				line = res.getString("logPlant") + " " + absLogProcessJob.getPlant().getCode() + " " + absLogProcessJob.getPlant().getName();
				flush(proxyPL, osw, line);

				if (absLogProcessJob.getDialog() != null) {
					line = res.getString("logDialog") + " " + absLogProcessJob.getDialog().getCode() + " " + absLogProcessJob.getDialog().getDescription();
					flush(proxyPL, osw, line);
				}

				if ((absLogProcessJob.getPlantProcess() != null) && (absLogProcessJob.getPlantProcess().getProcess() != null)) {
					line = res.getString("logPlantProcess") + " " + absLogProcessJob.getPlantProcess().getProcess().getDescription();
					flush(proxyPL, osw, line);
				}

				// A user ID of -1 or lower means no user is recorded, so only the label is
				// written.
				if (absLogProcessJob.getSystemUserID() > -1) {
					String systemUserName = appServerCache.getSysUserName(absLogProcessJob.getSystemUserID());
					line = res.getString("logSystemUser") + " " + (systemUserName != null ? systemUserName : "");
					flush(proxyPL, osw, line);
				} else {
					line = res.getString("logSystemUser");
					flush(proxyPL, osw, line);
				}
				
				if (absLogProcessJob.getWorkstation() != null) {
					line = res.getString("logWorkstation") + " " + absLogProcessJob.getWorkstation().getCode() + " " + absLogProcessJob.getWorkstation().getDescription();
					flush(proxyPL, osw, line);
				}

				if (absLogProcessJob.getMobileDevice() != null) {
					line = res.getString("lblMobileDevice") + " " + absLogProcessJob.getMobileDevice().getCode() + " " + absLogProcessJob.getMobileDevice().getDescription();
					flush(proxyPL, osw, line);
				}

				String logSource = absLogProcessJob.getLogSource();
				line = res.getString("colLogSource") + " " + (logSource != null ? logSource : "");
				flush(proxyPL, osw, line);

				hlp = sdf.format(absLogProcessJob.getStartTimestamp());
				line = res.getString("logStartTime") + " " + hlp;
				flush(proxyPL, osw, line);

				if (absLogProcessJob.getEndTimestamp() != null) {
					hlp = sdf.format(absLogProcessJob.getEndTimestamp());
					line = res.getString("logEndTime") + " " + hlp;
					flush(proxyPL, osw, line);
				}

				Iterator it = absLogParts.iterator();
				Iterator iterator = null;
				List absLoglines = null;
				AbsLogProcessJobPart abslogPart = null;
				AbsLogProcessJobLine absLogLine = null;

				while (it.hasNext()) {
					abslogPart = (AbsLogProcessJobPart) it.next();
					absLoglines = abslogPart.getAllAbsLogProcessJobLines();
					line = res.getString("logSubProcessName") + " " + abslogPart.getProcessName();
					proxyPL.setMessage(line);
					// This separator goes to the listener only, not to the file.
					proxyPL.setMessage(formatString("-", 100, false, '-'));
					osw.write(line + "\r\n");
					osw.flush();
					if (absLoglines == null || absLoglines.isEmpty()) {//msgNoLogLines
						line = res.getString("msgNoLogLines");
						flush(proxyPL, osw, line);
					} else {
						line = ABSStringUtils.rightPadAndTrim(res.getString("logPriority"), 10, ' ') + ABSStringUtils.rightPadAndTrim(res.getString("logTimestamp"), 10, ' ') + ABSStringUtils.rightPadAndTrim(res.getString("logMessage"), 100, ' ');
						flush(proxyPL, osw, line);
						
						proxyPL.setMessage(formatString("-", 100, false, '-'));
						
						// The bar is sized to the part's line count but advanced once, after all
						// lines of the part are written.
						proxyPL.setNoOfUnitsBar(absLoglines.size());
						for (iterator = absLoglines.iterator(); iterator.hasNext();) {
							absLogLine = (AbsLogProcessJobLine) iterator.next();
							hlp1 = sdf1.format(absLogLine.getTimestamp());
							int prio = absLogLine.getPriority();
							int debugLevel = 0;
							try {
								// DEBUG_LEVEL is read again for every line, using the job's plant;
								// a failed read is logged and leaves the level at 0.
								debugLevel = getIntSettingValue(absLogProcessJob.getPlant(), "DEBUG_LEVEL");
							} catch (Exception e) {
								ExceptionHandlerServer.handleWithLogOnly(e, "DEBUG_LEVEL");
							}
							// Debug-level lines (priority 5 or higher) are skipped unless
							// DEBUG_LEVEL is 6, e.g. priority 5 at level 3 is dropped, while
							// priority 3 is always kept.
							if (prio >= 5 && debugLevel != 6) continue;
							
							// Row layout is the priority name padded to 10 characters, then the
							// time padded to 10, then the full message.
							line = ABSStringUtils.rightPadAndTrim(String.valueOf(getPriority(absLogLine.getPriority(), res)), 10, ' ') + 
										ABSStringUtils.rightPadAndTrim(hlp1, 10, ' ') +
										absLogLine.getMessage();
							flush(proxyPL, osw, line);
						}
						proxyPL.incrementBar();
					}
					// flush adds its own CRLF, so this leaves an empty line between parts.
					line = "\r\n";
					flush(proxyPL, osw, line);
				}
			}
		} catch (IOException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			// The listener is ended even when writing failed; any close error is logged only.
			// exportFile is null if the failure happened before the File was built.
			try {
				proxyPL.endProcess(ServerSessionMgr.getCurrentSession());
				if (osw != null) {
					osw.close();
				}
				if (fos != null) {
					fos.close();
				}
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
		}
		return exportFile;
	}
	
	/**
	 * Flushes after every line so the listener and the file stay in step, and lines already
	 * written remain on disk if a later write fails.
	 */
	private void flush(ProxyCallbackProgressListener proxyPL, OutputStreamWriter osw, String line) throws IOException {
		proxyPL.setMessage(line);
		osw.write(line + "\r\n");
		osw.flush();
	}
	
	/**
	 * Maps priorities 1 to 5 to localized names; any other value yields an empty string.
	 */
	private String getPriority(int priority, ABSResourceBundle res) {
		String priorityName;
		switch (priority) {
			case 1: priorityName = res.getString("cbPriorityMessage");
				    break;
			case 2: priorityName = res.getString("cbPriorityWarning");
				    break;
			case 3: priorityName = res.getString("cbPriorityError");
				    break;
			case 4: priorityName = res.getString("cbPriorityStackTrace");
				    break;
			case 5: priorityName = res.getString("cbPriorityDebug");
				    break;   
			default: priorityName = ""; 
				    break;   
		}
		return priorityName;
	}
	
	/**
	 * Null becomes empty text, which is cut to strLen, trimmed, and padded back to strLen with
	 * filler; e.g. ("-", 100, false, '-') gives 100 dashes.
	 */
	private String formatString(String text, int strLen, boolean rightAlign, char filler) {
		String hlp = text;
		if (hlp == null)
			hlp = "";
		if (hlp.length() > strLen)
			hlp = hlp.substring(0, strLen);
		if (rightAlign)
			hlp = ABSStringUtils.LeftPad(hlp.trim(), strLen, filler);
		else
			hlp = ABSStringUtils.rightPad(hlp.trim(), strLen, filler);			
		return hlp;
	}
}
