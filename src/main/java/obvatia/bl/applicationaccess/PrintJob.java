/*
 * Parses a print job file name into job type, timestamp and owner code once, in the constructor,
 * and keeps them read-only. The owner display text is the only part set later, through setOwner,
 * because the file name holds only the code.
 */
package obvatia.bl.applicationaccess;

import java.io.Serializable;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import obvatia.util.ABSFileUtils;

/**
 * A print job file of the print jobs folder, named JOBTYPE_yyyyMMddHHmmssSSS_WORKSTATION.TXT (see
 * ABSFileUtils.getReportFileNameTemp). The job type, time stamp and owner (workstation) code are
 * parsed from the name; they are null when the name does not have that form. The owner is the
 * text shown for the owner (the workstation's description, else its code).
 */
public class PrintJob implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Group 1 is lazy, so "X_Y_" + 17 digits + "_W.TXT" still gives job type "X_Y". Only the last
	 * extension is dropped: "W.A.TXT" gives owner code "W.A".
	 */
	private static final Pattern NAME = Pattern.compile("^(.+?)_(\\d{17})_(.+?)(\\.[^.]*)?$");

	private final String fileName;
	private String jobtype;
	private Timestamp timestamp;
	private String ownerCode;
	private String owner;

	public PrintJob(String fileName) {
		this.fileName = fileName;
		if (fileName == null) {
			return;
		}
		// A null name returns early above, so every field stays null; otherwise the name must
		// match the whole pattern.
		Matcher m = NAME.matcher(fileName);
		if (m.matches()) {
			try {
				SimpleDateFormat format = new SimpleDateFormat(ABSFileUtils.PRINT_JOB_TIMESTAMP_FORMAT);
				// Non-lenient parsing rejects 17 digits that are not a real time, such as month
				// 13, rather than rolling them over.
				format.setLenient(false);
				timestamp = new Timestamp(format.parse(m.group(2)).getTime());
				// Set only after the parse succeeds, so a failed parse leaves job type, timestamp
				// and owner code all null together.
				jobtype = m.group(1);
				ownerCode = m.group(3);
			} catch (ParseException e) {
				timestamp = null;
			}
		}
	}

	public String getFileName() { return fileName; }
	public String getJobtype() { return jobtype; }
	public Timestamp getTimestamp() { return timestamp; }
	public String getOwnerCode() { return ownerCode; }
	public String getOwner() { return owner; }
	public void setOwner(String owner) { this.owner = owner; }

	@Override
	public String toString() {
		// Gives just the file name, so lists of jobs show their file names.
		return fileName;
	}
}
