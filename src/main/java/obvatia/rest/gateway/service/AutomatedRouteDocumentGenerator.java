/*
 * Each public entry switches the current session to the given business unit for the length of the
 * work, then restores the previous one in a finally block. The two document runs share
 * generateDocuments and differ only in the type code. That code chooses the export path setting,
 * the export call and the log name. A run with errors throws. A clean run stamps and stores its
 * queue row, then exports. Any other status ends with no stamp and no export. The service is
 * prototype-scoped, so each lookup gets a new instance.
 */
package obvatia.rest.gateway.service;

import obvatia.bl.GenericService;
import obvatia.bl.applicationaccess.ProcessRouteFinalization;
import obvatia.bl.applicationaccess.RouteDocumentGenerationQ;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.delivery.RouteDocumentGenerationProcessing;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.plant.PlantService;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.PDRouteDocumentGenerationQ;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;

import java.io.File;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Runs, on the worker thread of the gateway's route document requests, the put-up document
 * generation, the invoice generation and the route finalization of one route control, for the
 * business unit that the request validated. Document generation goes through the same processing
 * as the scheduled automated generation: a queue row is added for the route control and processed
 * at once, then its documents are exported.
 */
@Service
@Scope("prototype")
@AbsTransactional(doCommit = true) // it runs on the worker thread of the request, which has no transaction
public class AutomatedRouteDocumentGenerator extends GenericService {

	/**
	 * Document type codes stored on the queue row; they also choose the export path setting, the
	 * export call and the log name.
	 */
	private static final int PUTUP_DOCS = 1;
	private static final int DELIVERY_DOCS = 2;
	/**
	 * Status codes returned by processRouteControlForAutomatedDocGeneration; any other value is
	 * neither success nor failure here, so the run ends with no stamp and no export.
	 */
	private static final int RECORD_PROCESSED_SUCCESSFULLY = 0;
	private static final int RECORD_PROCESSED_WITH_ERRORS = 2;

	private RouteDocumentGenerationProcessing routeDocumentGenerationProcessing;
	private ProcessRouteFinalization processRouteFinalization;
	private PDRouteDocumentGenerationQ pdRouteDocumentGenerationQ;
	private PlantService plantService;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Put-up documents of the route control, generated as type PUTUP_DOCS.
	 */
	public void doRunForPutupDocsGeneration(long businessUnitId, Plant plant, RouteControl routeControl, long webServiceLogID) throws ServerArchipelException {
		generateDocuments(PUTUP_DOCS, businessUnitId, plant, routeControl, webServiceLogID);
	}

	/**
	 * Runs generation with DELIVERY_DOCS, so a clean result goes through the delivery document
	 * export and the DELIVERYDOCEXPORTPATH setting.
	 */
	public void doRunForInvoiceGeneration(long businessUnitId, Plant plant, RouteControl routeControl, long webServiceLogID) throws ServerArchipelException {
		generateDocuments(DELIVERY_DOCS, businessUnitId, plant, routeControl, webServiceLogID);
	}

	/**
	 * Runs the route finalization under the given business unit and hands the webServiceLogID on
	 * to it.
	 */
	public void doRunForRouteFinalization(long businessUnitId, Plant plant, RouteControl routeControl, long webServiceLogID) throws ServerArchipelException {
		Session session = ServerSessionMgr.getCurrentSession();
		// Kept so the finally block can put the session back on the unit it had before.
		BusinessUnit prevSessionBU = session.getCurrentBusinessUnit();
		session.updateBusinessUnit(genericLoadInfo(businessUnitId, BusinessUnit.class)); // the session reads the settings of its plant
		try {
			processRouteFinalization.execute(plant, routeControl, webServiceLogID);
		} finally {
			// Restored even when finalization throws, so the session does not keep the request's
			// business unit afterwards.
			session.updateBusinessUnit(prevSessionBU);
		}
	}

	/**
	 * Adds a queue row for today and processes it at once over the plant's whole department code
	 * range. On success it stamps the row and exports the documents to the path held in the export
	 * setting of the type.
	 */
	private void generateDocuments(int documentType, long businessUnitId, Plant plant, RouteControl routeControl, long webServiceLogID) throws ServerArchipelException {
		// Messages of ServerMessages_Res, handed to the processing and to the delivery export.
		ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
		Session session = ServerSessionMgr.getCurrentSession();
		BusinessUnit prevSessionBU = session.getCurrentBusinessUnit();
		session.updateBusinessUnit(genericLoadInfo(businessUnitId, BusinessUnit.class)); // the session reads the settings of its plant
		// One log file per run, named after the document type and the time, and tagged with the
		// route control ID.
		ScheduledProcessLogFile logFile = buildLogFile(plant, routeControl, documentType);
		try {
			RouteDocumentGenerationQ routeDocGenQ = new RouteDocumentGenerationQ();
			routeDocGenQ.setPlant(plant);
			routeDocGenQ.setRouteControl(routeControl);
			routeDocGenQ.setDocumentType(documentType);
			// Planned for today, because the row is processed right below rather than left in the
			// queue.
			routeDocGenQ.setPlannedGenerationDate(Date.valueOf(LocalDate.now()));
			// create returns the new row's ID, which is set back on the object that the processing
			// and the later store both use.
			routeDocGenQ.setID(pdRouteDocumentGenerationQ.create(routeDocGenQ));

			List<PlantDepartment> plantDepartments = plantService.getAllPlantDepartments(plant.getID());
			// Lowest and highest department code of the plant, read as index 0 and 1, so all
			// departments of the plant are processed.
			List<String> departmentLimits = routeDocumentGenerationProcessing.getMinMaxDepartmentCode(plantDepartments);
			// The callback name is the log file name plus this instance's hash code, so two
			// instances with the same log name still get different names.
			int status = routeDocumentGenerationProcessing.processRouteControlForAutomatedDocGeneration(
					new CallbackObject(logFile.getLogFileName() + hashCode()), logFile, res, routeDocGenQ, documentType,
					departmentLimits.get(0), departmentLimits.get(1));
			// Errors end the run with an exception naming the route control ID; the row gets no
			// generated timestamp and nothing is exported.
			if (status == RECORD_PROCESSED_WITH_ERRORS) {
				throw new ServerArchipelException("Route document generation failed for route control " + routeControl.getID());
			}
			// Only status 0 is stamped and exported; a status other than 0 and 2 returns with
			// nothing more done.
			if (status == RECORD_PROCESSED_SUCCESSFULLY) {
				// The stamp is stored before the export, so the row reads as generated even if the
				// export then throws.
				routeDocGenQ.setGeneratedTimestamp(Timestamp.valueOf(LocalDateTime.now()));
				pdRouteDocumentGenerationQ.store(routeDocGenQ);
				// PUTUPDOCEXPORTPATH for type 1, DELIVERYDOCEXPORTPATH for type 2.
				String exportPath = systemSettingsAndModulesMgr.getStringSettingValue(
						documentType == PUTUP_DOCS ? "PUTUPDOCEXPORTPATH" : "DELIVERYDOCEXPORTPATH");
				if (documentType == PUTUP_DOCS) {
					// The put-up export takes the same department code range as the processing.
					routeDocumentGenerationProcessing.exportPutUpDocsReports(routeDocGenQ.getRouteControl(), plant,
							departmentLimits.get(0), departmentLimits.get(1), exportPath);
				} else {
					// The delivery export takes the log file and messages instead of the
					// department range.
					routeDocumentGenerationProcessing.exportDeliveryDocsReports(res, routeDocGenQ.getRouteControl(), logFile, plant, exportPath);
				}
			}
		} finally {
			// Runs after success, the error status and any exception alike: the session's unit is
			// restored and the log file is ended.
			session.updateBusinessUnit(prevSessionBU);
			logFile.end();
		}
	}

	/**
	 * Log named PutUpDocsGenerationFromRestService or InvoiceGenerationFromRestService, stamped to
	 * the minute as year, month and day, an underscore, the hour, the letter h, then the minutes.
	 */
	private static ScheduledProcessLogFile buildLogFile(Plant plant, RouteControl routeControl, int documentType) throws ServerArchipelException {
		String timeStamp = DateTimeFormatter.ofPattern("yyyyMMdd'_'HH'h'mm").format(LocalDateTime.now());
		String logName = documentType == PUTUP_DOCS ? "PutUpDocsGenerationFromRestService" : "InvoiceGenerationFromRestService";
		String folder = logName;
		// An empty configured log folder leaves the bare log name as the folder; otherwise the log
		// name becomes a subfolder of the configured one.
		if (ABSFolders.getInstance().getLogFolder().length() > 0) {
			folder = ABSFolders.getInstance().getLogFolder() + File.separator + folder;
		}
		ScheduledProcessLogFile logFile = new ScheduledProcessLogFile(logName, timeStamp, -1,
				ScheduledProcessLogFile.getSettingLogDestination(plant), folder);
		// Switches on logging of the route control ID that the next line sets.
		logFile.setLoggingRouteControlId(true);
		logFile.setRouteControlID(routeControl.getID());
		return logFile;
	}
}
