/*
 * Maps EmblemTemplateLine objects to EMBLEMTEMPLATELINE rows the same way the template delegate
 * does: fixed SQL built from FIELDS, one binder shared by insert and update, and a reader using
 * the same column order. loadAll selects the IDs of one template's lines, loads each line
 * separately, and can then load their products. The four references (template, placement, product,
 * size definition) are kept as objects holding only their ID.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.garment.Placement;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/** Persistence for the lines of the emblem templates (EMBLEMTEMPLATELINE): which emblem goes where on a garment. */
@Repository
public class PDEmblemTemplateLine extends PersistenceDelegate<EmblemTemplateLine> {

	/**
	 * The order of these twelve columns is the order in which bindFields binds them and loadInfo
	 * reads them. Adding a column means changing all three, plus the placeholder count in CREATE.
	 */
	private static final String FIELDS = "EMBLEMTEMPLATE_ID, PLACEMENT_ID, PRODUCT_ID, SIZEDEFINITION_ID, QTYPERGARMENT, ATTACHMENTBY, EMBLEMTYPE, EMBROIDERYLETTERING, EMBROIDERYLETTERINGLINE1, EMBROIDERYLETTERINGLINE2, EMBROIDERYLETTERINGLINE3, DESCRIPTION";

	public PDEmblemTemplateLine() {
		// Thirteen placeholders: the ID first, then the twelve FIELDS columns.
		CREATE = "insert into EMBLEMTEMPLATELINE (EMBLEMTEMPLATELINE_ID, " + FIELDS + ") values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update EMBLEMTEMPLATELINE set " + FIELDS.replace(",", " = ?,") + " = ? where EMBLEMTEMPLATELINE_ID = ?";
		LOAD = "select " + FIELDS + " from EMBLEMTEMPLATELINE where EMBLEMTEMPLATELINE_ID = ?";
		REMOVE = "delete from EMBLEMTEMPLATELINE where EMBLEMTEMPLATELINE_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, EmblemTemplateLine po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "EMBLEMTEMPLATELINE");
		stmt.setLong(1, id);
		bindFields(stmt, 2, po);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, EmblemTemplateLine po, long sysUserID) throws Exception {
		// bindFields fills placeholders 1 to 12 and returns 13, where the ID of the where clause
		// goes.
		stmt.setLong(bindFields(stmt, 1, po), po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private int bindFields(PreparedStatement stmt, int i, EmblemTemplateLine po) throws SQLException {
		stmt.setObject(i++, DbUtils.idOf(po.getEmblemTemplate()));
		stmt.setObject(i++, DbUtils.idOf(po.getPlacement()));
		stmt.setObject(i++, DbUtils.idOf(po.getProduct()));
		stmt.setObject(i++, DbUtils.idOf(po.getSizeDefinition()));
		stmt.setInt(i++, po.getQtyPerGarment());
		stmt.setInt(i++, po.getAttachmentBy());
		stmt.setInt(i++, po.getEmblemType());
		// The boolean is stored as 'Y' or 'N'; loadInfo reads anything other than 'Y', including
		// null, back as false.
		stmt.setString(i++, po.isEmbroideryLettering() ? "Y" : "N");
		stmt.setString(i++, po.getEmbroideryLetteringLine1());
		stmt.setString(i++, po.getEmbroideryLetteringLine2());
		stmt.setString(i++, po.getEmbroideryLetteringLine3());
		stmt.setString(i++, po.getDescription());
		return i;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, EmblemTemplateLine po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Each reference is tested with getObject because getLong yields 0 for NULL, which
			// would otherwise produce an object with ID 0.
			po.setEmblemTemplate(rs.getObject(1) == null ? null : new EmblemTemplate(rs.getLong(1)));
			po.setPlacement(rs.getObject(2) == null ? null : new Placement(rs.getLong(2)));
			po.setProduct(rs.getObject(3) == null ? null : new Product(rs.getLong(3)));
			po.setSizeDefinition(rs.getObject(4) == null ? null : new SizeDefinition(rs.getLong(4)));
			po.setQtyPerGarment(rs.getInt(5));
			po.setAttachmentBy(rs.getInt(6));
			po.setEmblemType(rs.getInt(7));
			po.setEmbroideryLettering("Y".equals(rs.getString(8)));
			po.setEmbroideryLetteringLine1(rs.getString(9));
			po.setEmbroideryLetteringLine2(rs.getString(10));
			po.setEmbroideryLetteringLine3(rs.getString(11));
			po.setDescription(rs.getString(12));
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<EmblemTemplateLine> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// Returns all lines of all templates, each loaded by a separate query.
		return load(DbUtils.queryLongs("select EMBLEMTEMPLATELINE_ID from EMBLEMTEMPLATELINE order by EMBLEMTEMPLATELINE_ID"));
	}

	private List<EmblemTemplateLine> load(List<Long> ids) throws ServerArchipelException {
		List<EmblemTemplateLine> result = new ArrayList<>();
		for (long id : ids) {
			EmblemTemplateLine po = new EmblemTemplateLine(id);
			loadInfo(po);
			result.add(po);
		}
		return result;
	}


	public List<EmblemTemplateLine> loadAll(long emblemTemplateID) throws ServerArchipelException {
		// Without details, the products stay as objects holding only their ID.
		return loadAll(emblemTemplateID, false);
	}

	/** The lines of the template (with their product loaded, when withDetails). */
	public List<EmblemTemplateLine> loadAll(long emblemTemplateID, boolean withDetails) throws ServerArchipelException {
		// Lines come back in ID order. A template without lines gives an empty list and loads
		// nothing more.
		List<EmblemTemplateLine> lines = load(DbUtils.queryLongs("select EMBLEMTEMPLATELINE_ID from EMBLEMTEMPLATELINE where EMBLEMTEMPLATE_ID = ? "
				+ "order by EMBLEMTEMPLATELINE_ID", emblemTemplateID));
		if (withDetails) {
			for (EmblemTemplateLine line : lines) {
				// Lines with no product are skipped. genericLoadInfo is given the product object
				// the line already holds and its result is not used, so any loaded data lands on
				// that same object.
				if (line.getProduct() != null) {
					genericLoadInfo(line.getProduct());
				}
			}
		}
		return lines;
	}
}
