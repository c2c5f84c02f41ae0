/*
 * Mutable holder for one report request; callers fill it through setters and pass it to
 * PrintingEngineManager, and it does no rendering itself. Because it is Serializable, it can
 * travel together with its invoice info and parameter map.
 */
package obvatia.newprintingengine;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A report request for the report server: the report file (.rpt), its parameters by name
 * ("{?PARAM_...}"), where and under what name to export it, the printer and copies, and, once the
 * printing engine has built it, the URL of the rendered report.
 */
public class ReportEngineNew implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String reportName;
    /**
     * Insertion order is kept, so parameters come back in the order they were first set; setting
     * an existing name again replaces its value but keeps its place.
     */
    private final Map<String, String> parameters = new LinkedHashMap<>();
    private ReportInvoiceInfo invoiceInfo;
    private String pdfExportPath;
    private String fileNameForExport;
    private String printerName;
    /**
     * One copy unless setNoOfCopies is called; no range is enforced.
     */
    private int noOfCopies = 1;
    /**
     * Null until setReportURL is called.
     */
    private String reportURL;

    public ReportEngineNew(String reportName) {
        this.reportName = reportName;
    }

    public String getReportName() {
        return reportName;
    }

    public void setParameter(String name, String value) {
        parameters.put(name, value);
    }

    /**
     * Returns the live map, not a copy, so changes made through it change this request.
     */
    public Map<String, String> getParameters() {
        return parameters;
    }

    public ReportInvoiceInfo getInvoiceInfo() {
        return invoiceInfo;
    }

    public void setInvoiceInfo(ReportInvoiceInfo invoiceInfo) {
        this.invoiceInfo = invoiceInfo;
    }

    public String getPdfExportPath() {
        return pdfExportPath;
    }

    public void setPdfExportPath(String pdfExportPath) {
        this.pdfExportPath = pdfExportPath;
    }

    public String getFileNameForExport() {
        return fileNameForExport;
    }

    public void setFileNameForExport(String fileNameForExport) {
        this.fileNameForExport = fileNameForExport;
    }

    public String getPrinterName() {
        return printerName;
    }

    public void setPrinterName(String printerName) {
        this.printerName = printerName;
    }

    public int getNoOfCopies() {
        return noOfCopies;
    }

    public void setNoOfCopies(int noOfCopies) {
        this.noOfCopies = noOfCopies;
    }

    public String getReportURL() {
        return reportURL;
    }

    public void setReportURL(String reportURL) {
        this.reportURL = reportURL;
    }
}
