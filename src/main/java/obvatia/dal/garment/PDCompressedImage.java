/*
 * Persists compressed copies of images per image purpose in COMPRESSEDIMAGE, storing the bytes as
 * Base64 text. A row whose data is NULL marks a compression that is under way or has failed.
 * getImagesToCompress finds work by looking for images that have no row for a purpose, and
 * deleteOldEmptyCompressedImages clears the NULL-data rows so those images are found again.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.CompressedImage;
import obvatia.bl.garment.ImagePurpose;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence for the compressed copies of images per purpose (COMPRESSEDIMAGE, the data Base64
 * encoded): a row without data is a placeholder of a compression under way, or of one that failed.
 */
@Repository
public class PDCompressedImage extends PersistenceDelegate<CompressedImage> {

	private static final String FIELDS = "IMAGE_ID, IMAGEPURPOSE_ID, COMPRESSEDDATA";

	public PDCompressedImage() {
		CREATE = "insert into COMPRESSEDIMAGE (COMPRESSEDIMAGE_ID, " + FIELDS + ") values (?, ?, ?, ?)";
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
		// A null image is written as NULL, which is how a placeholder row is created.
		stmt.setString(i++, po.getImage() == null ? null : Base64.getEncoder().encodeToString(po.getImage()));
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
			String data = rs.getString(3);
			// A NULL column gives a null image instead of an empty array.
			po.setImage(data == null ? null : Base64.getDecoder().decode(data));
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


	/**
	 * At most maxCount images (the oldest first) still without a compressed copy for a purpose that
	 * has conversion settings, as new (unsaved) rows of the image and purpose.
	 */
	public List<CompressedImage> getImagesToCompress(int maxCount) throws ServerArchipelException {
		List<CompressedImage> result = new ArrayList<>();
		// Purposes are visited in the enum's declaration order, and images by ascending IMAGE_ID
		// within each purpose. With maxCount 3, if the first purpose has 2 candidates and the
		// second has 5, the result is the first purpose's 2 and the second purpose's lowest one.
		for (ImagePurpose.ConversionSettings settings : ImagePurpose.ConversionSettings.values()) {
			// Images without stored data are never offered, and neither is any image that already
			// has a row for this purpose, even a placeholder.
			for (long imageID : DbUtils.queryLongs("select I.IMAGE_ID from IMAGE I where I.IMAGE is not null and not exists (select 1 from COMPRESSEDIMAGE C"
					+ " where C.IMAGE_ID = I.IMAGE_ID and C.IMAGEPURPOSE_ID = ?) order by I.IMAGE_ID", settings.getId())) {
				// The check runs before each add, so the list never grows past maxCount. A
				// negative maxCount never equals the size, so every candidate is returned.
				if (result.size() == maxCount) {
					return result;
				}
				// The new rows have no ID and no data. Saving one as it is creates a placeholder.
				CompressedImage ci = new CompressedImage();
				ci.setImageID(imageID);
				ci.setImagePurposeID(settings.getId());
				result.add(ci);
			}
		}
		return result;
	}

	/** Deletes the placeholders that earlier runs left without data, so that their images are compressed again; the number deleted. */
	public int deleteOldEmptyCompressedImages() throws ServerArchipelException {
		// Every row without data is removed, including any row whose compression is still running.
		return DbUtils.update("delete from COMPRESSEDIMAGE where COMPRESSEDDATA is null");
	}
}
