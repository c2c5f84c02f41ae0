/*
 * Persistent child of a plant that describes one report by number and name, whether it is exported
 * as PDF, and an integer keyword file format. Its dbFlag starts at 'X'.
 */
package obvatia.bl.plant;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * A report of a plant that is exported as PDF.
 */
public class PlantPDFExport extends PersistentObject implements IPOChild {

	private char dbFlag = 'X';
	private Plant plant;
	/**
	 * A long kept apart from the persistent id; the constructor's id argument does not set it.
	 */
	private long reportNumber;
	private String reportName;
	private boolean exportPDF;
	/**
	 * Defaults to 0 on a new instance, and the class attaches no meaning to its values.
	 */
	private int keywordFileFormat;

	public PlantPDFExport() {
	}

	public PlantPDFExport(long id) {
		super(id);
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public long getReportNumber() {
		return reportNumber;
	}

	public void setReportNumber(long reportNumber) {
		this.reportNumber = reportNumber;
	}

	public String getReportName() {
		return reportName;
	}

	public void setReportName(String reportName) {
		this.reportName = reportName;
	}

	public boolean isExportPDF() {
		return exportPDF;
	}

	public void setExportPDF(boolean exportPDF) {
		this.exportPDF = exportPDF;
	}

	public int getKeywordFileFormat() {
		return keywordFileFormat;
	}

	public void setKeywordFileFormat(int keywordFileFormat) {
		this.keywordFileFormat = keywordFileFormat;
	}
}
