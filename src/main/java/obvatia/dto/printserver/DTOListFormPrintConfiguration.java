/*
 * Holds a plant and a list of lines, each tying a workstation code and a form code to a printer
 * name. The nested line class has both a no-argument and a full constructor, so it can be created
 * empty and filled or built in one call. The list starts empty and its getter returns the list
 * itself, so callers add lines directly to it.
 */
package obvatia.dto.printserver;

import java.util.ArrayList;
import java.util.List;

/** The form print configuration that a local print server serves: per workstation and form the printer, with the plant. */
public class DTOListFormPrintConfiguration {

	/** One form of one workstation and the printer it is printed on. */
	public static class FormPrintConfigurationLine {
		/**
		 * Plain text keys; nothing here stops two lines from having the same workstation and form
		 * code.
		 */
		private String workstationCode;
		private String formCode;
		private String printerName;

		public FormPrintConfigurationLine() {
		}

		public FormPrintConfigurationLine(String workstationCode, String formCode, String printerName) {
			this.workstationCode = workstationCode;
			this.formCode = formCode;
			this.printerName = printerName;
		}

		public String getWorkstationCode() {
			return workstationCode;
		}

		public void setWorkstationCode(String workstationCode) {
			this.workstationCode = workstationCode;
		}

		public String getFormCode() {
			return formCode;
		}

		public void setFormCode(String formCode) {
			this.formCode = formCode;
		}

		public String getPrinterName() {
			return printerName;
		}

		public void setPrinterName(String printerName) {
			this.printerName = printerName;
		}
	}

	private String plant;
	/**
	 * Keeps lines in the order added; the setter replaces the whole list and also accepts null.
	 */
	private List<FormPrintConfigurationLine> formPrintConfigurations = new ArrayList<>();

	public String getPlant() {
		return plant;
	}

	public void setPlant(String plant) {
		this.plant = plant;
	}

	public List<FormPrintConfigurationLine> getFormPrintConfigurations() {
		return formPrintConfigurations;
	}

	public void setFormPrintConfigurations(List<FormPrintConfigurationLine> formPrintConfigurations) {
		this.formPrintConfigurations = formPrintConfigurations;
	}
}
