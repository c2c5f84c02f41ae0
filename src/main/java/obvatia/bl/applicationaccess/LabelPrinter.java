/*
 * Persistent settings of one label printer: its print engine, code, plant, active flag and where
 * print files go. LabelPrintersManager reads the code for its log messages and the print directory
 * when it writes a label file.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;

/**
 * A label printer; with generatePrintFile 1 the labels are written to a print file.
 */
public class LabelPrinter extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private LabelPrintEngine labelPrintEngine;

	private String code;
	private String description;
	/**
	 * Kept as an int rather than a boolean, so only the value 1 described on the class carries
	 * that meaning; the field is 0 until it is set.
	 */
	private int generatePrintFile;
	private Plant plant;
	/**
	 * LabelPrintersManager joins this with a generated file name through new File(directory,
	 * name); when it is null, Java resolves the name against the working directory instead.
	 */
	private String printDirectory;
	/**
	 * Defaults to false, so a printer built here is inactive until setActive(true) is called.
	 */
	private boolean active;

	public LabelPrinter() {
	}

	public LabelPrinter(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getGeneratePrintFile() {
		return generatePrintFile;
	}

	public void setGeneratePrintFile(int generatePrintFile) {
		this.generatePrintFile = generatePrintFile;
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public String getPrintDirectory() {
		return printDirectory;
	}

	public void setPrintDirectory(String printDirectory) {
		this.printDirectory = printDirectory;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public LabelPrintEngine getLabelPrintEngine() { return labelPrintEngine; }
	public void setLabelPrintEngine(LabelPrintEngine labelPrintEngine) { this.labelPrintEngine = labelPrintEngine; }
}
