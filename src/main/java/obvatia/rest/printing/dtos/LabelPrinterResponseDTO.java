/*
 * Extends PrinterResponseDTO, so a label answer also carries the error code and detail message;
 * the three added strings are null until set.
 */
package obvatia.rest.printing.dtos;

/**
 * Answer to a label print job: the label file content, its name and the label printer path.
 */
public class LabelPrinterResponseDTO extends PrinterResponseDTO {

	/**
	 * The label file content as a String, not as bytes.
	 */
	private String fileContentString;
	private String labelPrinterPath;
	private String fileName;

	public String getFileContentString() {
		return fileContentString;
	}

	public void setFileContentString(String fileContentString) {
		this.fileContentString = fileContentString;
	}

	public String getLabelPrinterPath() {
		return labelPrinterPath;
	}

	public void setLabelPrinterPath(String labelPrinterPath) {
		this.labelPrinterPath = labelPrinterPath;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
}
