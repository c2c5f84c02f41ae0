/*
 * Sends soil tickets to the report server for printing. The public entry point fixes the report
 * and the parameter name. The private print method builds the report request, points the shared
 * printing engine manager at the server and exports the report there.
 */
package obvatia.bl.billing;

import java.util.List;
import obvatia.bl.MethodObject;
import obvatia.bl.ServerMgr;
import obvatia.callback.CallbackObject;
import obvatia.exceptions.ServerArchipelException;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.spring.IABSInjectable;
import org.springframework.stereotype.Service;

/**
 * Prints soil tickets through the report server.
 */
@Service
public class SoilTicketReportGenerator implements MethodObject, IABSInjectable {

	public void printSoilTicket(CallbackObject pl, List<Long> soilTicketIDs, long languageID, String dialogCode) throws ServerArchipelException {
		print("SoilTicket.rpt", soilTicketIDs, "{?PARAM_SOILTICKET_IDS}");
	}

	/** Prints the report for the IDs on the workstation's printer through the report server. */
	private void print(String reportName, List<Long> ids, String parameter) throws ServerArchipelException {
		ReportEngineNew ren = new ReportEngineNew(reportName);
		// The IDs are joined with commas, so [12, 7] becomes "12,7"; a null list throws a
		// NullPointerException before anything is sent.
		ren.setParameter(parameter, ids.stream().map(String::valueOf).collect(java.util.stream.Collectors.joining(",")));
		PrintingEngineManager printingEngineMgr = PrintingEngineManager.getInstance();
		ServerMgr serverMgr = getBean(ServerMgr.class);
		printingEngineMgr.setReportServerName(serverMgr.getReportServerHost());
		printingEngineMgr.setReportServerRMIport(serverMgr.getReportServerRMIPort());
		printingEngineMgr.connectReportServer();
		// Exports to the current workstation's code, or to "localhost" when there is no current
		// workstation.
		printingEngineMgr.exportReportOnServer(ren, getCurrentWorkstation() == null ? "localhost" : getCurrentWorkstation().getCode(), true);
	}
}
