package obvatia.dal.garment;

import obvatia.bl.garment.CompressedImage;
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

/** Persistence for the compressed copies of images per purpose (COMPRESSEDIMAGE): a row without data is still to be compressed. */
@Repository
public class PDCompressedImage extends PersistenceDelegate<CompressedImage> {

	private static final String FIELDS = "IMAGE_ID, IMAGEPURPOSE_ID";

	public PDCompressedImage() {
		CREATE = "insert into COMPRESSEDIMAGE (COMPRESSEDIMAGE_ID, " + FIELDS + ") values (?, ?, ?)";
		STORE = "update COMPRESSEDIMAGE set " + FIELDS.replace(",", " = ?,") + " = ? where COMPRESSEDIMAGE_ID = ?";
		LOAD = "select " + FIELDS + " from COMPRESSEDIMAGE where COMPRESSEDIMAGE_ID = ?";
		REMOVE = "delete from COMPRESSEDIMAGE where COMPRESSEDIMAGE_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, CompressedImage po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "COMPRESSEDIMAGE");
		stmt.setLong(1, id);
		bindFields(stmt, 2, po);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, CompressedImage po, long sysUserID) throws Exception {
		stmt.setLong(bindFields(stmt, 1, po), po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private int bindFields(PreparedStatement stmt, int i, CompressedImage po) throws SQLException {
		stmt.setObject(i++, po.getImageID() > 0 ? po.getImageID() : null);
		stmt.setObject(i++, po.getImagePurposeID() > 0 ? po.getImagePurposeID() : null);
		return i;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CompressedImage po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			po.setImageID(rs.getLong(1));
			po.setImagePurposeID(rs.getLong(2));
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<CompressedImage> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return load(DbUtils.queryLongs("select COMPRESSEDIMAGE_ID from COMPRESSEDIMAGE order by COMPRESSEDIMAGE_ID"));
	}

	private List<CompressedImage> load(List<Long> ids) throws ServerArchipelException {
		List<CompressedImage> result = new ArrayList<>();
		for (long id : ids) {
			CompressedImage po = new CompressedImage(id);
			loadInfo(po);
			result.add(po);
		}
		return result;
	}


	/** At most maxCount rows still to compress, the oldest first. */
	public List<CompressedImage> getImagesToCompress(int maxCount) throws ServerArchipelException {
		List<Long> ids = DbUtils.queryLongs("select COMPRESSEDIMAGE_ID from COMPRESSEDIMAGE where COMPRESSEDDATA is null order by COMPRESSEDIMAGE_ID");
		return load(ids.size() > maxCount ? ids.subList(0, maxCount) : ids);
	}

	/** Deletes the rows still without data whose image is gone; the number deleted. */
	public int deleteOldEmptyCompressedImages() throws ServerArchipelException {
		return DbUtils.update("delete from COMPRESSEDIMAGE where COMPRESSEDDATA is null and not exists (select 1 from IMAGE i where i.IMAGE_ID = COMPRESSEDIMAGE.IMAGE_ID)");
	}
}
