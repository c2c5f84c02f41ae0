/*
 * Reads one product's image bytes from MUAPRODUCTIMAGE and wraps them in an InternalImage,
 * returning null when the product has no row or its image is null.
 */
package obvatia.dal.product;

import obvatia.exceptions.ExceptionHandlerServer;
import java.sql.ResultSet;
import java.sql.PreparedStatement;
import obvatia.dal.Transaction;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.InternalImage;
import org.springframework.stereotype.Repository;

@Repository
public class PDMUAProductImage {

	public InternalImage getImage(long productID) throws ServerArchipelException {
		// The image that the mobile app shows for the product, or null when it has none.
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select IMAGE from MUAPRODUCTIMAGE where PRODUCT_ID = ?");
			stmt.setLong(1, productID);
			rs = stmt.executeQuery();
			// Only the first row is used; the column is read once to test for null and again to
			// build the image.
			if (rs.next() && rs.getBytes(1) != null) {
				return new InternalImage(rs.getBytes(1));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}
}
