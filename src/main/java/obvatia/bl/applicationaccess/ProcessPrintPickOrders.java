/*
 * Builds a plain text document for each open pick list of the plant dated today and hands the
 * written file to the printing engine. For each pick list, a header line and the sorted line rows
 * are gathered in memory, written to the plant's print jobs folder, then printed using the plant's
 * PRINTBATCHPATH setting and the current workstation code. A write failure stops the run with an
 * exception, leaving the earlier lists already printed; the log is ended in every case.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.scan.ScheduledProcessRunnerWithLog;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ExceptionHandlerBase;
import obvatia.exceptions.ServerArchipelException;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.util.ABSFolders;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Prints the plant's open pick lists (status 0) to be picked today: each one is written as a text
 * file (product, size, quantity per line) into the plant's print jobs folder and sent to the print
 * batch (setting PRINTBATCHPATH), as the order forms are. Runs inside a session of the plant.
 */
@Service
public class ProcessPrintPickOrders implements MethodObject {

	/**
	 * Document type passed to the printing engine for every file printed here.
	 */
	private static final String DOCUMENT_TYPE = "PICKORDER";

	public void run(PlantProcess plantProcess) throws ServerArchipelException {
		ScheduledProcessRunnerWithLog runner = Main.getBean(ScheduledProcessRunnerWithLog.class);
		ScheduledProcessLogFile log = runner.getLog(plantProcess);
		try {
			String plantCode = plantProcess.getPlant().getCode();
			String printBatchPath = getStringSettingValue(plantProcess.getPlant(), "PRINTBATCHPATH");
			// Without a current workstation, the engine gets an empty workstation code.
			String workstationCode = getCurrentWorkstation() == null ? "" : getCurrentWorkstation().getCode();
			int printed = 0;
			// A null status counts as open (nvl to 0). trunc drops the time of day, so any pick
			// time today matches today's date parameter.
			for (Object[] pickList : DbUtils.queryRows("select PL.PICKLIST_ID, PL.PICKLISTNUMBER from PICKLIST PL join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = PL.BUSINESSUNIT_ID"
					+ " where BU.PLANT_ID = ? and nvl(PL.STATUS, 0) = 0 and trunc(PL.PICKDATE) = ? order by PL.PICKLISTNUMBER",
					plantProcess.getPlant().getID(), Date.valueOf(LocalDate.now()))) {
				List<String> lines = new ArrayList<>();
				lines.add("Pick list " + DbUtils.asLong(pickList[1]));
				for (Object[] line : DbUtils.queryRows("select P.CODE, SD.CODE, PLL.QUANTITY from PICKLISTLINE PLL left join PRODUCT P on P.PRODUCT_ID = PLL.PRODUCT_ID"
						+ " left join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = PLL.SIZEDEFINITION_ID where PLL.PICKLIST_ID = ? order by P.CODE, SD.CODE", pickList[0])) {
					// Each line holds product code, size code (empty when missing) and quantity,
					// separated by tabs. For example, product A1 with no size and quantity 4 gives
					// A1, an empty field, then 4.
					lines.add(line[0] + "\t" + (line[1] == null ? "" : line[1]) + "\t" + DbUtils.asLong(line[2]));
				}
				// Pick list number 1234 gives PICKORDER_1234.TXT. Only this name, not the full
				// path, is passed to the engine below.
				String fileName = "PICKORDER_" + DbUtils.asLong(pickList[1]) + ".TXT";
				try {
					// Files.write creates or truncates the file, so a rerun on the same day
					// overwrites the earlier file.
					Files.write(new File(ABSFolders.getInstance().getPrintJobsFolder(plantCode), fileName).toPath(), lines, StandardCharsets.UTF_8);
				} catch (IOException e) {
					throw new ServerArchipelException("Pick list " + DbUtils.asLong(pickList[1]) + " not written", e.getMessage(), e);
				}
				PrintingEngineManager.printAsciiFile(ExceptionHandlerBase.getErrorLog(), printBatchPath, workstationCode, DOCUMENT_TYPE, fileName, plantCode);
				printed++;
			}
			log.addMessageLinePlusNewLine("Pick orders printed: " + printed);
		} finally {
			runner.endLog(log);
		}
	}
}
