/*
 * Reads and changes flex field templates, their flex fields and each field's predefined values,
 * all through direct SQL in DbUtils. Codes resolve to ids through lookups that return -1 when
 * nothing matches. The existing* helpers turn a missing id into a RestPreconditionFailedException,
 * and the add paths use the same lookups to refuse duplicates. Every insert or update stamps the
 * session user and the current time. A change to a flex field or a value also restamps the owning
 * template through touchTemplate, so the list ordered by timestamp returns that template again.
 * Reads nest: a template page builds each template, and each template builds its flex fields with
 * their sorted values.
 */
package obvatia.rest.gateway.service;

import obvatia.bl.GenericService;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.gateway.dtos.AddFlexFieldDTO;
import obvatia.rest.gateway.dtos.AddFlexFieldPredefinedValueDTO;
import obvatia.rest.gateway.dtos.FlexFieldDTO;
import obvatia.rest.gateway.dtos.FlexFieldTemplateDTO;
import obvatia.rest.gateway.dtos.GatewayResponseDTO;
import obvatia.rest.gateway.dtos.ModifyFlexFieldDTO;
import obvatia.rest.gateway.dtos.ModifyFlexFieldPredefinedValueDTO;
import obvatia.rest.gateway.dtos.ModifyFlexFieldTemplateDTO;
import obvatia.rest.gateway.dtos.PaginableList;
import obvatia.rest.gateway.dtos.PaginationRequestParamDTO;
import obvatia.rest.gateway.exception.RestPreconditionFailedException;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * The flex fields of the gateway: templates (a group of flex fields of a dialog, FLEXFIELDTEMPLATE),
 * their flex fields (FLEXFIELD) and the predefined values of a flex field (FLEXFIELDPREDEFVALUE).
 */
@Service
public class FlexFieldRestService extends GenericService {

	private static GatewayResponseDTO ok() {
		return new GatewayResponseDTO("OK");
	}

	/**
	 * A session with a user profile must be current, because every step of the chain is
	 * dereferenced.
	 */
	private static long userID() {
		return ServerSessionMgr.getCurrentSession().getSysUserProfile().getID();
	}

	private static Timestamp now() {
		return new Timestamp(System.currentTimeMillis());
	}

	/**
	 * A null flag takes the default. For example, yn(null, true) gives "Y" and yn(FALSE, true)
	 * gives "N".
	 */
	private static String yn(Boolean value, boolean dflt) {
		return (value == null ? dflt : value) ? "Y" : "N";
	}

	/**
	 * The sequence name is built from the table name, so "FLEXFIELD" reads SEQ_FLEXFIELD.nextval.
	 * Every caller passes a fixed literal. The result is -1 when the query yields no row.
	 */
	private static long nextID(String table) throws ServerArchipelException {
		return DbUtils.queryLong(-1, "select SEQ_" + table + ".nextval from DUAL");
	}

	/**
	 * Returns -1 when no template has this dialog and group pair. Callers treat any negative value
	 * as absent.
	 */
	private static long templateID(String dialogCode, String groupCode) throws ServerArchipelException {
		return DbUtils.queryLong(-1, "select FLEXFIELDTEMPLATE_ID from FLEXFIELDTEMPLATE where DIALOGCODE = ? and FLEXFIELDGROUPCODE = ?", dialogCode, groupCode);
	}

	/**
	 * Resolves the template or throws with the group code, so callers can use the returned id
	 * without checking it.
	 */
	private static long existingTemplateID(String dialogCode, String groupCode) throws ServerArchipelException, RestPreconditionFailedException {
		long id = templateID(dialogCode, groupCode);
		if (id < 0) {
			throw new RestPreconditionFailedException("FLX001", groupCode);
		}
		return id;
	}

	private static long flexFieldID(long templateID, String flexFieldCode) throws ServerArchipelException {
		return DbUtils.queryLong(-1, "select FLEXFIELD_ID from FLEXFIELD where FLEXFIELDTEMPLATE_ID = ? and CODE = ?", templateID, flexFieldCode);
	}

	/**
	 * The template is resolved first, so a missing template fails with the group code before the
	 * flex field code is ever looked up.
	 */
	private static long existingFlexFieldID(String dialogCode, String groupCode, String flexFieldCode)
			throws ServerArchipelException, RestPreconditionFailedException {
		long id = flexFieldID(existingTemplateID(dialogCode, groupCode), flexFieldCode);
		if (id < 0) {
			throw new RestPreconditionFailedException("FLX003", flexFieldCode);
		}
		return id;
	}

	/**
	 * Matches the exact value text within one flex field only. The same text under another field
	 * is a different row.
	 */
	private static long predefinedValueID(long flexFieldID, String value) throws ServerArchipelException {
		return DbUtils.queryLong(-1, "select FLEXFIELDPREDEFVALUE_ID from FLEXFIELDPREDEFVALUE where FLEXFIELD_ID = ? and PREDEFINEDVALUE = ?", flexFieldID, value);
	}

	// ---- templates

	public PaginableList<FlexFieldTemplateDTO> getFlexFieldTemplates(PaginationRequestParamDTO paginationInfo, String dialogCode, Boolean activeOnly)
			throws ServerArchipelException {
		// Keyset paging returns rows after (lastTimestamp, cursor) in (TIMESTAMP, ID) order, and
		// the id breaks ties between equal timestamps. The query fetches one row more than
		// requested to learn whether a next page exists. For example, nrRecords 10 fetches up to
		// 11 rows.
		List<Object[]> rows = DbUtils.queryRows("select FLEXFIELDTEMPLATE_ID, TIMESTAMP, FLEXFIELDGROUPCODE from FLEXFIELDTEMPLATE where DIALOGCODE = ?"
				+ (Boolean.TRUE.equals(activeOnly) ? " and ACTIVE = 'Y'" : "")
				+ " and (TIMESTAMP > ? or (TIMESTAMP = ? and FLEXFIELDTEMPLATE_ID > ?)) order by TIMESTAMP, FLEXFIELDTEMPLATE_ID fetch next ? rows only",
				dialogCode, paginationInfo.getLastTimestamp(), paginationInfo.getLastTimestamp(), paginationInfo.getCursor(), paginationInfo.getNrRecords() + 1);
		List<FlexFieldTemplateDTO> templates = new ArrayList<>();
		long lastID = 0L;
		String timestamp = null;
		for (Object[] row : rows) {
			// The extra row only marks that more rows exist. Stopping once the page is full keeps
			// lastID and timestamp pointing at the last row actually returned.
			if (templates.size() == paginationInfo.getNrRecords()) {
				break;
			}
			lastID = DbUtils.asLong(row[0]);
			// The last kept row's timestamp becomes the next request's lastTimestamp. It stays
			// null when no row came back.
			timestamp = ((Timestamp) row[1]).toLocalDateTime().toString();
			// Each template is rebuilt by its codes, which costs one query per template plus one
			// per flex field and one per field's value list.
			templates.add(getFlexFieldTemplate(dialogCode, (String) row[2]));
		}
		// The cursor is lastID only when the extra row arrived, and 0 signals the end. For
		// example, 11 rows for a page of 10 give the tenth row's id, while 7 rows give 0.
		return new PaginableList<>(templates, rows.size() > paginationInfo.getNrRecords() ? lastID : 0L, timestamp);
	}

	/** The template with its flex fields (in sequence) and their predefined values; null when there is none. */
	public FlexFieldTemplateDTO getFlexFieldTemplate(String dialogCode, String flexFieldGroupCode) throws ServerArchipelException {
		List<Object[]> rows = DbUtils.queryRows("select FLEXFIELDTEMPLATE_ID, DESCRIPTION, ACTIVE from FLEXFIELDTEMPLATE where DIALOGCODE = ? and FLEXFIELDGROUPCODE = ?",
				dialogCode, flexFieldGroupCode);
		// A missing template yields null rather than an exception, and the caller decides what
		// that means.
		if (rows.isEmpty()) {
			return null;
		}
		FlexFieldTemplateDTO template = new FlexFieldTemplateDTO();
		template.setDialogCode(dialogCode);
		template.setFlexFieldGroupCode(flexFieldGroupCode);
		template.setDescription((String) rows.get(0)[1]);
		template.setActive("Y".equals(rows.get(0)[2]));
		template.setFlexFields(new ArrayList<>());
		// Flex fields come in SEQUENCENUMBER order, with the code breaking ties between equal
		// numbers.
		for (Object[] row : DbUtils.queryRows("select CODE from FLEXFIELD where FLEXFIELDTEMPLATE_ID = ? order by SEQUENCENUMBER, CODE", rows.get(0)[0])) {
			template.getFlexFields().add(getFlexField(dialogCode, flexFieldGroupCode, (String) row[0]));
		}
		return template;
	}

	public GatewayResponseDTO addFlexFieldTemplate(FlexFieldTemplateDTO request) throws ServerArchipelException, RestPreconditionFailedException {
		// A template with the same dialog and group pair must not exist yet.
		if (templateID(request.getDialogCode(), request.getFlexFieldGroupCode()) >= 0) {
			throw new RestPreconditionFailedException("FLX002", request.getFlexFieldGroupCode());
		}
		long id = nextID("FLEXFIELDTEMPLATE");
		DbUtils.update("insert into FLEXFIELDTEMPLATE (FLEXFIELDTEMPLATE_ID, DIALOGCODE, FLEXFIELDGROUPCODE, DESCRIPTION, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) "
				+ "values (?, ?, ?, ?, ?, ?, ?)", id, request.getDialogCode(), request.getFlexFieldGroupCode(), request.getDescription(), yn(request.getActive(), true),
				userID(), now());
		// Nested flex fields are created under the new template id. A duplicate code in the list
		// throws at that entry, after the template and the earlier fields have been inserted.
		if (request.getFlexFields() != null) {
			for (FlexFieldDTO flexField : request.getFlexFields()) {
				createFlexField(id, flexField.getFlexFieldCode(), flexField.getDescription(), flexField.getDataType(), flexField.getMandatory(),
						flexField.getSequenceNumber(), flexField.getActive(), flexField.getPredefinedValues());
			}
		}
		// No touchTemplate call is needed here, because the template insert already carries the
		// user and time stamp.
		return ok();
	}

	public GatewayResponseDTO modifyFlexFieldTemplate(ModifyFlexFieldTemplateDTO request) throws ServerArchipelException, RestPreconditionFailedException {
		long id = existingTemplateID(request.getDialogCode(), request.getFlexFieldGroupCode());
		// The current row supplies the values for fields the request leaves null. The row is known
		// to exist, because its id was just resolved.
		Object[] current = DbUtils.queryRows("select DESCRIPTION, ACTIVE from FLEXFIELDTEMPLATE where FLEXFIELDTEMPLATE_ID = ?", id).get(0);
		DbUtils.update("update FLEXFIELDTEMPLATE set DESCRIPTION = ?, ACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where FLEXFIELDTEMPLATE_ID = ?",
				request.getDescription() != null ? request.getDescription() : current[0], request.getActive() != null ? yn(request.getActive(), true) : current[1],
				userID(), now(), id);
		return ok();
	}

	/** Removes the template with its flex fields and their predefined values. */
	public GatewayResponseDTO removeFlexFieldTemplate(String dialogCode, String flexFieldGroupCode) throws ServerArchipelException, RestPreconditionFailedException {
		// Deletes run from the children upward (values, then flex fields, then the template), so
		// no child row is left referring to a removed parent.
		long id = existingTemplateID(dialogCode, flexFieldGroupCode);
		DbUtils.update("delete from FLEXFIELDPREDEFVALUE where FLEXFIELD_ID in (select FLEXFIELD_ID from FLEXFIELD where FLEXFIELDTEMPLATE_ID = ?)", id);
		DbUtils.update("delete from FLEXFIELD where FLEXFIELDTEMPLATE_ID = ?", id);
		DbUtils.update("delete from FLEXFIELDTEMPLATE where FLEXFIELDTEMPLATE_ID = ?", id);
		return ok();
	}

	// ---- flex fields

	public FlexFieldDTO getFlexField(String dialogCode, String flexFieldGroupCode, String flexFieldCode) throws ServerArchipelException {
		// Joins on the codes rather than on ids, so the method works straight from request codes.
		// Only the first matching row is used.
		List<Object[]> rows = DbUtils.queryRows("select F.FLEXFIELD_ID, F.DESCRIPTION, F.DATATYPE, F.MANDATORY, F.SEQUENCENUMBER, F.ACTIVE from FLEXFIELD F "
				+ "join FLEXFIELDTEMPLATE T on T.FLEXFIELDTEMPLATE_ID = F.FLEXFIELDTEMPLATE_ID where T.DIALOGCODE = ? and T.FLEXFIELDGROUPCODE = ? and F.CODE = ?",
				dialogCode, flexFieldGroupCode, flexFieldCode);
		if (rows.isEmpty()) {
			return null;
		}
		Object[] row = rows.get(0);
		FlexFieldDTO flexField = new FlexFieldDTO();
		flexField.setFlexFieldCode(flexFieldCode);
		flexField.setDescription((String) row[1]);
		flexField.setDataType((String) row[2]);
		flexField.setMandatory("Y".equals(row[3]));
		// SEQUENCENUMBER is read as a long and narrowed to int.
		flexField.setSequenceNumber((int) DbUtils.asLong(row[4]));
		flexField.setActive("Y".equals(row[5]));
		flexField.setPredefinedValues(new ArrayList<>());
		// Values are sorted by their text. Flex fields, by contrast, follow their sequence number.
		for (Object[] value : DbUtils.queryRows("select PREDEFINEDVALUE from FLEXFIELDPREDEFVALUE where FLEXFIELD_ID = ? order by PREDEFINEDVALUE", row[0])) {
			flexField.getPredefinedValues().add((String) value[0]);
		}
		return flexField;
	}

	public GatewayResponseDTO addFlexField(AddFlexFieldDTO request) throws ServerArchipelException, RestPreconditionFailedException {
		long templateID = existingTemplateID(request.getDialogCode(), request.getFlexFieldGroupCode());
		// createFlexField returns the new field's id, and touchTemplate uses that id to find and
		// restamp the parent template.
		touchTemplate(createFlexField(templateID, request.getFlexFieldCode(), request.getDescription(), request.getDataType(), request.getMandatory(),
				request.getSequenceNumber(), request.getActive(), request.getPredefinedValues()));
		return ok();
	}

	private long createFlexField(long templateID, String code, String description, String dataType, Boolean mandatory, Integer sequenceNumber,
			Boolean active, List<String> predefinedValues) throws ServerArchipelException, RestPreconditionFailedException {
		// A code must be unique within its template. The same code may exist under another
		// template.
		if (flexFieldID(templateID, code) >= 0) {
			throw new RestPreconditionFailedException("FLX004", code);
		}
		long id = nextID("FLEXFIELD");
		// Mandatory defaults to "N" and active to "Y". A missing sequence number becomes one past
		// the template's highest, or 1 for its first field. For example, existing numbers 1, 2 and
		// 5 give 6.
		DbUtils.update("insert into FLEXFIELD (FLEXFIELD_ID, FLEXFIELDTEMPLATE_ID, CODE, DESCRIPTION, DATATYPE, MANDATORY, SEQUENCENUMBER, ACTIVE, SYSTEMUSER_ID, "
				+ "TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", id, templateID, code, description, dataType, yn(mandatory, false),
				sequenceNumber != null ? sequenceNumber : DbUtils.queryLong(0, "select nvl(max(SEQUENCENUMBER), 0) + 1 from FLEXFIELD where FLEXFIELDTEMPLATE_ID = ?", templateID),
				yn(active, true), userID(), now());
		// Values are inserted after the field row so they can refer to its id. A repeated value in
		// the list throws at its second occurrence.
		if (predefinedValues != null) {
			for (String value : predefinedValues) {
				createPredefinedValue(id, value);
			}
		}
		return id;
	}

	public GatewayResponseDTO modifyFlexField(ModifyFlexFieldDTO request) throws ServerArchipelException, RestPreconditionFailedException {
		long id = existingFlexFieldID(request.getDialogCode(), request.getFlexFieldGroupCode(), request.getFlexFieldCode());
		// The current values fill in every field the request leaves null. Both sequence branches
		// produce a Long, so the bound parameter has one type whichever branch is taken.
		Object[] current = DbUtils.queryRows("select DESCRIPTION, DATATYPE, MANDATORY, SEQUENCENUMBER, ACTIVE from FLEXFIELD where FLEXFIELD_ID = ?", id).get(0);
		DbUtils.update("update FLEXFIELD set DESCRIPTION = ?, DATATYPE = ?, MANDATORY = ?, SEQUENCENUMBER = ?, ACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where FLEXFIELD_ID = ?", request.getDescription() != null ? request.getDescription() : current[0],
				request.getDataType() != null ? request.getDataType() : current[1],
				request.getMandatory() != null ? yn(request.getMandatory(), false) : current[2],
				request.getSequenceNumber() != null ? Long.valueOf(request.getSequenceNumber()) : Long.valueOf(DbUtils.asLong(current[3])),
				request.getActive() != null ? yn(request.getActive(), true) : current[4], userID(), now(), id);
		touchTemplate(id);
		return ok();
	}

	public GatewayResponseDTO removeFlexField(String dialogCode, String flexFieldGroupCode, String flexFieldCode)
			throws ServerArchipelException, RestPreconditionFailedException {
		long id = existingFlexFieldID(dialogCode, flexFieldGroupCode, flexFieldCode);
		// The restamp must run before the delete, because touchTemplate finds the template through
		// this flex field row. Once that row is gone, the subquery matches nothing and no template
		// is stamped.
		touchTemplate(id);
		// The predefined values go first, because they refer to the flex field row.
		DbUtils.update("delete from FLEXFIELDPREDEFVALUE where FLEXFIELD_ID = ?", id);
		DbUtils.update("delete from FLEXFIELD where FLEXFIELD_ID = ?", id);
		return ok();
	}

	/** A change of a flex field or of its values is a change of the template, so the paged list hands it on again. */
	private void touchTemplate(long flexFieldID) throws ServerArchipelException {
		// The subquery maps the flex field to its template. If the flex field id has no row, the
		// update touches no template.
		DbUtils.update("update FLEXFIELDTEMPLATE set SYSTEMUSER_ID = ?, TIMESTAMP = ? where FLEXFIELDTEMPLATE_ID = "
				+ "(select FLEXFIELDTEMPLATE_ID from FLEXFIELD where FLEXFIELD_ID = ?)", userID(), now(), flexFieldID);
	}

	// ---- predefined values

	private void createPredefinedValue(long flexFieldID, String value) throws ServerArchipelException, RestPreconditionFailedException {
		// A value must be unique per flex field.
		if (predefinedValueID(flexFieldID, value) >= 0) {
			throw new RestPreconditionFailedException("FLX006", value);
		}
		DbUtils.update("insert into FLEXFIELDPREDEFVALUE (FLEXFIELDPREDEFVALUE_ID, FLEXFIELD_ID, PREDEFINEDVALUE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)",
				nextID("FLEXFIELDPREDEFVALUE"), flexFieldID, value, userID(), now());
	}

	public GatewayResponseDTO addFlexFieldPredefinedValue(AddFlexFieldPredefinedValueDTO request) throws ServerArchipelException, RestPreconditionFailedException {
		long flexFieldID = existingFlexFieldID(request.getDialogCode(), request.getFlexFieldGroupCode(), request.getFlexFieldCode());
		createPredefinedValue(flexFieldID, request.getPredefinedValue());
		touchTemplate(flexFieldID);
		return ok();
	}

	public GatewayResponseDTO modifyFlexFieldPredefinedValue(ModifyFlexFieldPredefinedValueDTO request)
			throws ServerArchipelException, RestPreconditionFailedException {
		long flexFieldID = existingFlexFieldID(request.getDialogCode(), request.getFlexFieldGroupCode(), request.getFlexFieldCode());
		long id = predefinedValueID(flexFieldID, request.getPredefinedValue());
		if (id < 0) {
			throw new RestPreconditionFailedException("FLX005", request.getPredefinedValue());
		}
		// The new text must not exist yet. Renaming a value to its own text fails here, because
		// the old row itself is found.
		if (predefinedValueID(flexFieldID, request.getNewPredefinedValue()) >= 0) {
			throw new RestPreconditionFailedException("FLX006", request.getNewPredefinedValue());
		}
		DbUtils.update("update FLEXFIELDPREDEFVALUE set PREDEFINEDVALUE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where FLEXFIELDPREDEFVALUE_ID = ?",
				request.getNewPredefinedValue(), userID(), now(), id);
		touchTemplate(flexFieldID);
		return ok();
	}

	public GatewayResponseDTO removeFlexFieldPredefinedValue(String dialogCode, String flexFieldGroupCode, String flexFieldCode, String predefinedValue)
			throws ServerArchipelException, RestPreconditionFailedException {
		long flexFieldID = existingFlexFieldID(dialogCode, flexFieldGroupCode, flexFieldCode);
		long id = predefinedValueID(flexFieldID, predefinedValue);
		if (id < 0) {
			throw new RestPreconditionFailedException("FLX005", predefinedValue);
		}
		DbUtils.update("delete from FLEXFIELDPREDEFVALUE where FLEXFIELDPREDEFVALUE_ID = ?", id);
		// Restamping after the delete works here, because the lookup goes through the flex field
		// row, which remains.
		touchTemplate(flexFieldID);
		return ok();
	}
}
