/*
 * Lists the printers of one workstation by running PDPrinterPerWorkstation's query, with the
 * workstation ID as the first parameter and any criteria bound after it.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.PrinterPerWorkstation;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/** Reads the printers of the workstations (PRINTERPERWORKSTATION). */
@Repository
public class PDPrinter implements IPersistenceDelegateBasic {

	/**
	 * Supplies COLUMNS, getSQLWhere and select, so rows are read exactly as
	 * PDPrinterPerWorkstation reads them.
	 */
	private PDPrinterPerWorkstation pdPrinterPerWorkstation;

	/** The printers of the workstation (id) that meet the criteria, the default first. */
	public ArrayList<PrinterPerWorkstation> getPrintersAndPrinterPerWorkstation(SelectionCriteria sc, long id) throws ServerArchipelException {
		String where = sc == null ? null : pdPrinterPerWorkstation.getSQLWhere(sc);
		// The workstation ID binds at 1, and select binds the criteria from 2. Sorting
		// DEFAULTPRINTER descending puts "Y" before "N", and printers are then sorted by name.
		return new ArrayList<>(pdPrinterPerWorkstation.select("select " + PDPrinterPerWorkstation.COLUMNS + " from PRINTERPERWORKSTATION T where T.WORKSTATION_ID = ?"
				+ (where == null ? "" : " and " + where) + " order by T.DEFAULTPRINTER desc, T.PRINTERNAME", sc, id));
	}
}
