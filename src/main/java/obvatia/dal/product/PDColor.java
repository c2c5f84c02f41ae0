/*
 * Maps Color objects to COLOR rows, with translated descriptions kept in COLOR_DESC and handled by
 * a DescriptionObjectPDHelper. loadInfo reads the row and then all descriptions, while the
 * collection queries read only the row columns through the shared read method. The web query
 * resolves one description per color for a user's language in SQL.
 */
package obvatia.dal.product;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import java.util.List;
import obvatia.bl.product.Color;
import obvatia.dal.PersistenceDelegate;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/** Persistence for COLOR. */
@Repository
public class PDColor extends PersistenceDelegate<Color> {

	/**
	 * Each instance has its own helper, which the constructor points at COLOR_DESC before any load
	 * can use it.
	 */
	private final DescriptionObjectPDHelper descriptions = new DescriptionObjectPDHelper();

	public PDColor() {
		CREATE = "insert into COLOR (COLOR_ID, CODE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(4) + ")";
		STORE = "update COLOR set CODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where COLOR_ID = ?";
		LOAD = "select COLOR_ID, CODE, SYSTEMUSER_ID, TIMESTAMP from COLOR where COLOR_ID = ?";
		REMOVE = "delete from COLOR where COLOR_ID = ?";
		descriptions.initialize("COLOR_DESC");
	}

	@Override
	public long create(PreparedStatement stmt, Color po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "COLOR");
		po.setID(id);
		DbUtils.bind(stmt, id,
			po.getCode(),
			sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, Color po, long sysUserID) throws Exception {
		DbUtils.bind(stmt,
			po.getCode(),
			sysUserID, new Timestamp(System.currentTimeMillis()), po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Color po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			read(rs, po);
			// Descriptions are loaded only here, after the row is read; Color objects from
			// getCollection or getCollectionForCombo get no descriptions from this code.
			po.setAllDescriptions(descriptions.loadDescriptions(po.getID()));
		} finally {
			DbUtils.close(rs);
		}
	}

	private static void read(ResultSet rs, Color po) throws SQLException {
		po.setCode(rs.getString(2));
		po.setSystemUserID(rs.getLong(3));
		po.setTimestamp(rs.getTimestamp(4));
	}

	@Override
	public List<Color> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = sc != null ? getSQLWhere(sc) : null;
		return query("select COLOR_ID, CODE, SYSTEMUSER_ID, TIMESTAMP from COLOR" + (where != null ? " where " + where : "") + " order by COLOR_ID", sc);
	}

	/** The rows of a select of all columns of COLOR (in the order of LOAD), the criteria bound when given. */
	private List<Color> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<Color> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(params.length + 1, stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				Color po = new Color(rs.getLong(1));
				read(rs, po);
				result.add(po);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}


	public List<Color> getCollectionForCombo(SelectionCriteria sc) throws ServerArchipelException {
		String where = sc != null ? getSQLWhere(sc) : null;
		// The ID condition of LOAD is replaced by the criteria, or by nothing, and the result is
		// ordered by CODE rather than ID. The leading space in the replaced text must match LOAD
		// for the swap to happen.
		return query(LOAD.replace(" where COLOR_ID = ?", (where != null ? " where " + where : "") + " order by CODE"), sc);
	}

	public List<Color> getAllColorsForWeb(WebLanguagesDTO webLanguagesDTO) throws ServerArchipelException {
		// Each color with its description in the web user's language, else the plant's, else its code.
		List<Color> result = new ArrayList<>();
		// The left joins keep colors that have no description. The user's language is bound first
		// for D1 and the plant's second for D2, which fixes the fallback order. For example, with
		// only a plant-language row the plant's text is used, and with none the code is used.
		for (Object[] row : DbUtils.queryRows("select C.COLOR_ID, C.CODE, coalesce(D1.DESCRIPTION, D2.DESCRIPTION, C.CODE) from COLOR C "
				+ "left outer join COLOR_DESC D1 on D1.COLOR_ID = C.COLOR_ID and D1.LANGUAGE_ID = ? "
				+ "left outer join COLOR_DESC D2 on D2.COLOR_ID = C.COLOR_ID and D2.LANGUAGE_ID = ? order by C.CODE",
				webLanguagesDTO.getWebUserLanguageID(), webLanguagesDTO.getWebUserPlantLanguageID())) {
			Color color = new Color(((Number) row[0]).longValue());
			color.setCode((String) row[1]);
			color.setDescription((String) row[2]);
			result.add(color);
		}
		return result;
	}
}
