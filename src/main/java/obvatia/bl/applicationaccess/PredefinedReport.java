/*
 * Describes a report that a dialog offers: the Dialogs it belongs to, the report file name, and a
 * description in each of three languages. It stores values only; the choice of which description
 * to show is left to the caller.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

/** A report offered in a dialog: its report file and its description in English, German and Dutch. */
public class PredefinedReport extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Dialogs dialogs;
	/**
	 * A file name as stored; nothing here checks that the file exists or adds a folder.
	 */
	private String rptFileName;
	private String enDescription;
	private String geDescription;
	private String nlDescription;

	public PredefinedReport() {
	}

	public PredefinedReport(long id) {
		super(id);
	}

	public Dialogs getDialogs() { return dialogs; }
	public void setDialogs(Dialogs dialogs) { this.dialogs = dialogs; }
	public String getRptFileName() { return rptFileName; }
	public void setRptFileName(String rptFileName) { this.rptFileName = rptFileName; }
	/**
	 * Each language has its own field and none falls back to another, so an empty language stays
	 * null.
	 */
	public String getEnDescription() { return enDescription; }
	public void setEnDescription(String enDescription) { this.enDescription = enDescription; }
	public String getGeDescription() { return geDescription; }
	public void setGeDescription(String geDescription) { this.geDescription = geDescription; }
	public String getNlDescription() { return nlDescription; }
	public void setNlDescription(String nlDescription) { this.nlDescription = nlDescription; }
}
