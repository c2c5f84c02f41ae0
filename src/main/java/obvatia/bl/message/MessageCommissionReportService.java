/*
 * Builds one e-mail message per employee for a commission report period. Employees of the
 * session's current plant are loaded for the date range and language. For each employee with an
 * e-mail address on record, a report file is generated and a message is created with that address
 * and the file attached. Progress goes through a proxy progress listener, and each employee's step
 * is also written to a scheduled process log file created once per run. Failures are handled
 * inside the run rather than thrown to the caller, and the listener is ended in every case.
 */
package obvatia.bl.message;

import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ContextAbsLogProcessJobCreation;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.plant.Employee;
import obvatia.callback.CallbackObject;
import obvatia.dal.plant.PDEmployee;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.File;
import java.util.ArrayList;

import org.springframework.stereotype.Service;

@Service
public class MessageCommissionReportService extends GenericService {

	/**
	 * Supplies both the employee list for the report and each employee's e-mail address.
	 */
	private PDEmployee pdEmployee;
	private GenerateReportService generateReportService;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	private MessageService messageService;

	public MessageCommissionReportService() {
		super();
	}

	/**
	 * minDate and maxDate are long timestamps; they are converted to dates for the employee query
	 * but passed unchanged to report generation. An exception from any step ends the loop and goes
	 * to the server handler instead of the caller, so employees after a failing one get no
	 * message.
	 */
	public void fillMessageDetailsForCommisionReport(CallbackObject pl, long minDate, long maxDate, DTOCommisionReportInfo commissionReportInfo, String dialogCode) throws ServerArchipelException {
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);

		try {
			proxyPL.startProcess();

			long plantID = getSession().getCurrentPlantID();

			ArrayList<Employee> employeeList = pdEmployee.getAllEmployeeForCommissionReport(plantID, commissionReportInfo.getLangCode(), ABSDateUtils.fromLongToDate(minDate),
					ABSDateUtils.fromLongToDate(maxDate));
			// With no employees the bar size is never set and no log file is created, so only the
			// start and end of the process are reported.
			if (employeeList.isEmpty() == false) {
				proxyPL.setNoOfUnitsBar(employeeList.size());

				// Created once before the loop and may be null, which showMessage tolerates.
				ScheduledProcessLogFile logProcessing = getLogProcessing();

				for (Employee empl : employeeList) {

					String employeeMailAddress = pdEmployee.getEmployeeEmailAddressForEmpNumberAndPlant(empl.getEmployeeNumber(), plantID);

					File fileToSend = null;
					// Employees without an address get no report, but they still advance the
					// progress bar below.
					if (employeeMailAddress != null) {

						showMessage(proxyPL, logProcessing, getResourceBundle("SendInvoice_Res").getString("msgEmailEmployee") + empl.getEmployeeNumber() + "\r\n");

						String filePathToBeSent = generateReportService.generateCommissionReport(minDate, maxDate, commissionReportInfo, plantID, empl);

						fileToSend = new File(filePathToBeSent);
					}

					// fileToSend stays null when there was no address, and a returned path that
					// names no existing file produces no message either.
					if (fileToSend != null && fileToSend.exists()) {
						Message message = messageService.createMessage(dialogCode, 1);
						messageService.createMessageEmail(message, employeeMailAddress, 15);
						messageService.createMessageAttachements(message, fileToSend, 1);
					}
					// Runs for every employee, so the bar reaches the size set above.
					proxyPL.incrementBar();
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// endProcess has its own handler so that a failure while ending the process does not
			// escape the method.
			try {
				proxyPL.endProcess(getSession());
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	private ScheduledProcessLogFile getLogProcessing() {
		ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation("ReportCommissionBySalesPerson");
		AbsLogProcessJob absLogProcessJob = Main.getBean(LogProcessJob.class).createAbsLogProcessJobObject(contextAbsLogprocess);
		// The job ID stays -1 when no job object is created, and that value is passed on to the
		// log file.
		long absLogProcessJobID = -1;
		if (absLogProcessJob != null) {
			absLogProcessJobID = absLogProcessJob.getID();
		}

		try {
			int settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(getSession().getCurrentBusinessUnit().getPlant());
			String folderName = systemSettingsAndModulesMgr.getStringSettingValue("COMMISSIONEXPORTDIR");

			return new ScheduledProcessLogFile("Email_Export_CommissionReport", "", null, 0, absLogProcessJobID, settingLogDestination, folderName);
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}

		return null;
	}

	/**
	 * Each target is optional: a null listener or log file is skipped, and a failure writing the
	 * line is only logged.
	 */
	private void showMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logFile, String message) {
		if (proxyPL != null)
			proxyPL.setMessage(message);
		if (logFile != null) {
			logger.debug(message);
			try {
				logFile.addMessageLinePlusNewLine(message, 1);
			} catch (ServerArchipelException ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
		}
	}

}
