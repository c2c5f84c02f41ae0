/*
 * Maps Image objects to IMAGE rows, including the picture bytes, and finds the images of a unique
 * item or of its product. The picture column IMAGE is kept out of FIELDS and handled after
 * bindFields, so it sits last in CREATE, STORE and LOAD. Lists and lookups gather IDs first, then
 * load each image in full, bytes included, with loadInfo.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.Image;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/** Persistence for the images (IMAGE), such as the pictures of unique items (UNIQUEITEMIMAGE) and of products; the picture itself is in IMAGE, as bytes (the REST calls carry it Base64 encoded). */
@Repository
public class PDImage extends PersistenceDelegate<Image> {

	private static final String FIELDS = "CODE, IMAGENAME, IMAGETYPE, FREETEXT, CAPTURETIMESTAMP";

	public PDImage() {
		// Parameters: the ID, the five FIELDS, then the picture bytes.
		CREATE = "insert into IMAGE (IMAGE_ID, " + FIELDS + ", IMAGE) values (?, ?, ?, ?, ?, ?, ?)";
		STORE = "update IMAGE set " + FIELDS.replace(",", " = ?,") + " = ?, IMAGE = ? where IMAGE_ID = ?";
		LOAD = "select " + FIELDS + ", IMAGE from IMAGE where IMAGE_ID = ?";
		REMOVE = "delete from IMAGE where IMAGE_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, Image po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "IMAGE");
		stmt.setLong(1, id);
		// bindFields fills parameters 2 to 6 and returns 7, where the bytes go.
		stmt.setBytes(bindFields(stmt, 2, po), po.getImage());
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, Image po, long sysUserID) throws Exception {
		// The fields take 1 to 5, the bytes take 6 and the ID takes 7.
		int i = bindFields(stmt, 1, po);
		stmt.setBytes(i++, po.getImage());
		stmt.setLong(i, po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private int bindFields(PreparedStatement stmt, int i, Image po) throws SQLException {
		stmt.setString(i++, po.getCode());
		stmt.setString(i++, po.getImageName());
		stmt.setInt(i++, po.getImageType());
		stmt.setString(i++, po.getFreeText());
		stmt.setTimestamp(i++, po.getCaptureTimestamp());
		return i;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Image po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			po.setCode(rs.getString(1));
			po.setImageName(rs.getString(2));
			po.setImageType(rs.getInt(3));
			po.setFreeText(rs.getString(4));
			po.setCaptureTimestamp(rs.getTimestamp(5));
			// The sixth column is IMAGE, which LOAD appends after FIELDS.
			po.setImageData(rs.getBytes(6));
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<Image> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return load(DbUtils.queryLongs("select IMAGE_ID from IMAGE order by IMAGE_ID"));
	}

	private List<Image> load(List<Long> ids) throws ServerArchipelException {
		List<Image> result = new ArrayList<>();
		for (long id : ids) {
			Image po = new Image(id);
			loadInfo(po);
			result.add(po);
		}
		return result;
	}


	/** The images of the unique item of the type, the latest first. */
	public List<Image> getAllImagesForUniqueItem(long uniqueItemID, int imageType) throws ServerArchipelException {
		// Links through UNIQUEITEMIMAGE.UNIQUEITEM_LINK_ID and keeps only the requested image
		// type.
		return load(DbUtils.queryLongs("select i.IMAGE_ID from IMAGE i, UNIQUEITEMIMAGE uii where uii.IMAGE_ID = i.IMAGE_ID and uii.UNIQUEITEM_LINK_ID = ? "
				+ "and i.IMAGETYPE = ? order by i.CAPTURETIMESTAMP desc", uniqueItemID, imageType));
	}

	/** The encoded picture of the unique item's product, or null. */
	public String getUniqueItemProductEncodedImage(long uniqueItemID) throws ServerArchipelException {
		// Only product images that hold bytes are picked; there is no order by, so when several
		// match, the database decides which comes first.
		List<Image> images = load(DbUtils.queryLongs("select i.IMAGE_ID from IMAGE i, PRODUCT p, UNIQUEITEM ui where ui.UNIQUEITEM_ID = ? and p.PRODUCT_ID = ui.PRODUCT_ID "
				+ "and i.IMAGE_ID = p.IMAGE_ID and i.IMAGE is not null", uniqueItemID));
		// Encodes the first image's bytes as standard Base64; gives null when the product has no
		// image with bytes.
		return images.isEmpty() ? null : java.util.Base64.getEncoder().encodeToString(images.get(0).getImageData());
	}
}
