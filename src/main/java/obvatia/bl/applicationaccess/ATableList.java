/*
 * Holds the settings of one audited table in fields with plain accessors and no logic. The names
 * with underscores (a_tablename, table_Desc, history_Days, view_Txt, eclude_a_client_id,
 * days_to_keep) are used as they stand by the getters and setters. The audit window uses
 * java.sql.Date, and three flags choose which kinds of change are audited.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

import java.sql.Date;

/**
 * An audited table: its audit table, history days, and which changes (insert, update, delete) are audited between two dates.
 */
public class ATableList extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String tablename;
	/**
	 * A long count, not a flag; it is 0 until set.
	 */
	private long processed;
	private String a_tablename;
	private String table_Desc;
	private long history_Days;
	private String view_Txt;
	private String eclude_a_client_id;
	private long days_to_keep;
	/**
	 * A plain int with no range check here; it is 0 until set.
	 */
	private int auditPurpose;
	private String remark;
	/**
	 * java.sql.Date holds a date with no time of day. Both dates are null until set, and nothing
	 * here checks that the start comes before the end.
	 */
	private Date auditStartdate;
	private Date auditEnddate;
	/**
	 * Kept as a plain ID, not as a linked object as other references are.
	 */
	private long systemUserId;
	/**
	 * All three flags start false, so a newly built object marks no kind of change as audited
	 * until a flag is set.
	 */
	private boolean auditInsert;
	private boolean auditUpdate;
	private boolean auditDelete;

	public ATableList() {
	}

	/**
	 * Passes the ID to PersistentObject; the no-argument constructor leaves the ID as
	 * PersistentObject sets it.
	 */
	public ATableList(long id) {
		super(id);
	}

	public String getTablename() {
		return tablename;
	}

	public void setTablename(String tablename) {
		this.tablename = tablename;
	}

	public long getProcessed() {
		return processed;
	}

	public void setProcessed(long processed) {
		this.processed = processed;
	}

	public String getA_tablename() {
		return a_tablename;
	}

	public void setA_tablename(String a_tablename) {
		this.a_tablename = a_tablename;
	}

	public String getTable_Desc() {
		return table_Desc;
	}

	public void setTable_Desc(String table_Desc) {
		this.table_Desc = table_Desc;
	}

	public long getHistory_Days() {
		return history_Days;
	}

	public void setHistory_Days(long history_Days) {
		this.history_Days = history_Days;
	}

	public String getView_Txt() {
		return view_Txt;
	}

	public void setView_Txt(String view_Txt) {
		this.view_Txt = view_Txt;
	}

	public String getEclude_a_client_id() {
		return eclude_a_client_id;
	}

	public void setEclude_a_client_id(String eclude_a_client_id) {
		this.eclude_a_client_id = eclude_a_client_id;
	}

	public long getDays_to_keep() {
		return days_to_keep;
	}

	public void setDays_to_keep(long days_to_keep) {
		this.days_to_keep = days_to_keep;
	}

	public int getAuditPurpose() {
		return auditPurpose;
	}

	public void setAuditPurpose(int auditPurpose) {
		this.auditPurpose = auditPurpose;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public Date getAuditStartdate() {
		return auditStartdate;
	}

	public void setAuditStartdate(Date auditStartdate) {
		this.auditStartdate = auditStartdate;
	}

	public Date getAuditEnddate() {
		return auditEnddate;
	}

	public void setAuditEnddate(Date auditEnddate) {
		this.auditEnddate = auditEnddate;
	}

	public long getSystemUserId() {
		return systemUserId;
	}

	public void setSystemUserId(long systemUserId) {
		this.systemUserId = systemUserId;
	}

	public boolean isAuditInsert() {
		return auditInsert;
	}

	public void setAuditInsert(boolean auditInsert) {
		this.auditInsert = auditInsert;
	}

	public boolean isAuditUpdate() {
		return auditUpdate;
	}

	public void setAuditUpdate(boolean auditUpdate) {
		this.auditUpdate = auditUpdate;
	}

	public boolean isAuditDelete() {
		return auditDelete;
	}

	public void setAuditDelete(boolean auditDelete) {
		this.auditDelete = auditDelete;
	}
}
