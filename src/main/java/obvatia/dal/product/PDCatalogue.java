/*
 * Lists the products linked to a catalogue through CATALOGUEPRODUCT, ordered by product code, each
 * Product holding only its ID and code; an unknown catalogue gives an empty list.
 */
package obvatia.dal.product;

import java.util.ArrayList;
import obvatia.dal.DbUtils;
import java.util.List;
import obvatia.bl.product.Product;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

@Repository
public class PDCatalogue {

	public List<Product> getAllProductsByCatalogue(long catalogueID) throws ServerArchipelException {
		List<Product> result = new ArrayList<>();
		for (Object[] row : DbUtils.queryRows("select P.PRODUCT_ID, P.CODE from CATALOGUEPRODUCT CP join PRODUCT P on P.PRODUCT_ID = CP.PRODUCT_ID "
				+ "where CP.CATALOGUE_ID = ? order by P.CODE", catalogueID)) {
			Product p = new Product(((Number) row[0]).longValue());
			p.setCode((String) row[1]);
			result.add(p);
		}
		return result;
	}
}
