/*
 * Reads a customer's residential rent lines that run on a given date, either in full or as the
 * distinct products, sizes and finishing methods they cover. The three distinct loaders narrow
 * step by step: products first, then the sizes for one product, then the finishing methods for one
 * product and size. A caller can therefore offer choices level by level. Every date filter keeps a
 * line whose start is on or before the date and whose end is absent or on or after it.
 */
package obvatia.dal.pwb;

import obvatia.dal.DbUtils;
import java.util.ArrayList;
import java.sql.Date;
import java.util.List;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.pwb.ClientRentAdjustmentView;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

@Repository
public class PDResidentialRent {

	public List<ClientRentAdjustmentView> loadResidentialRentForNewClient(long customerID, Date date) throws ServerArchipelException {
		// The customer's residential rent lines that run on the date, as the rent a new client starts with.
		List<ClientRentAdjustmentView> result = new ArrayList<>();
		// The date is bound twice because it fills both the start and the end placeholder. For
		// example, a line with an earlier start and no end is included, while one that ended the
		// day before is not. Inner joins drop any rent line whose product, size or finishing
		// method row is missing. Rows are sorted by product, size and finishing method codes.
		for (Object[] r : DbUtils.queryRows("select RR.RESIDENTIALRENT_ID, RR.PRODUCT_ID, P.CODE, RR.SIZEDEFINITION_ID, SD.CODE, RR.FINISHINGMETHOD_ID, FM.CODE, RR.STARTDATE, "
				+ "RR.ENDDATE, RR.QUANTITY, RR.PRICE from RESIDENTIALRENT RR join PRODUCT P on P.PRODUCT_ID = RR.PRODUCT_ID "
				+ "join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = RR.SIZEDEFINITION_ID join FINISHINGMETHOD FM on FM.FINISHINGMETHOD_ID = RR.FINISHINGMETHOD_ID "
				+ "where RR.CUSTOMER_ID = ? and RR.STARTDATE <= ? and (RR.ENDDATE is null or RR.ENDDATE >= ?) order by P.CODE, SD.CODE, FM.CODE", customerID, date, date)) {
			// Columns map by index: ID, product ID and code, size ID and code, finishing method ID
			// and code, start, end, quantity, price. A NULL quantity or price becomes 0, and the
			// end date stays null for open-ended lines.
			result.add(new ClientRentAdjustmentView(((Number) r[0]).longValue(), 0, ((Number) r[1]).longValue(), (String) r[2], ((Number) r[3]).longValue(), (String) r[4],
					((Number) r[5]).longValue(), (String) r[6], (java.util.Date) r[7], (java.util.Date) r[8], r[9] == null ? 0 : ((Number) r[9]).intValue(),
					r[10] == null ? 0 : ((Number) r[10]).doubleValue()));
		}
		return result;
	}

	public List<Product> loadResidentialRentProducts(long customerID, Date date) throws ServerArchipelException {
		List<Product> result = new ArrayList<>();
		// distinct gives each product once even when several sizes or finishing methods of it are
		// rented. Each Product carries only its ID and code.
		for (Object[] row : DbUtils.queryRows("select distinct P.PRODUCT_ID, P.CODE from RESIDENTIALRENT RR join PRODUCT P on P.PRODUCT_ID = RR.PRODUCT_ID "
				+ "where RR.CUSTOMER_ID = ? and RR.STARTDATE <= ? and (RR.ENDDATE is null or RR.ENDDATE >= ?) order by P.CODE", customerID, date, date)) {
			Product p = new Product(((Number) row[0]).longValue());
			p.setCode((String) row[1]);
			result.add(p);
		}
		return result;
	}

	public List<SizeDefinition> loadResidentialRentSizeDefinitionsForProduct(long customerID, Date date, long productID) throws ServerArchipelException {
		List<SizeDefinition> result = new ArrayList<>();
		// Bind order follows the placeholders: customer, product, then the date twice.
		for (Object[] row : DbUtils.queryRows("select distinct SD.SIZEDEFINITION_ID, SD.CODE from RESIDENTIALRENT RR join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = RR.SIZEDEFINITION_ID "
				+ "where RR.CUSTOMER_ID = ? and RR.PRODUCT_ID = ? and RR.STARTDATE <= ? and (RR.ENDDATE is null or RR.ENDDATE >= ?) order by SD.CODE", customerID, productID, date, date)) {
			SizeDefinition sd = new SizeDefinition(((Number) row[0]).longValue());
			sd.setCode((String) row[1]);
			result.add(sd);
		}
		return result;
	}

	public List<FinishingMethod> loadResidentialRentFinMethodsForProductAndSize(long customerID, Date date, long productID, long sizeID) throws ServerArchipelException {
		List<FinishingMethod> result = new ArrayList<>();
		// Placeholders take customer, product and size, then the date for the start and end tests.
		for (Object[] row : DbUtils.queryRows("select distinct FM.FINISHINGMETHOD_ID, FM.CODE from RESIDENTIALRENT RR join FINISHINGMETHOD FM on FM.FINISHINGMETHOD_ID = RR.FINISHINGMETHOD_ID "
				+ "where RR.CUSTOMER_ID = ? and RR.PRODUCT_ID = ? and RR.SIZEDEFINITION_ID = ? and RR.STARTDATE <= ? and (RR.ENDDATE is null or RR.ENDDATE >= ?) order by FM.CODE",
				customerID, productID, sizeID, date, date)) {
			FinishingMethod fm = new FinishingMethod(((Number) row[0]).longValue());
			fm.setCode((String) row[1]);
			result.add(fm);
		}
		return result;
	}

	/**
	 * Without onlyToday, a line with any period counts, past or future. With it, today's date
	 * comes from the database's current_date, not from the server clock.
	 */
	public boolean hasResidentialRent(long customerID, long productID, long sizeID, long fmID, boolean onlyToday) throws ServerArchipelException {
		// With onlyToday only the rent that runs today counts.
		return DbUtils.queryLong(0, "select count(*) from RESIDENTIALRENT where CUSTOMER_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ?"
				+ (onlyToday ? " and STARTDATE <= current_date and (ENDDATE is null or ENDDATE >= current_date)" : ""), customerID, productID, sizeID, fmID) > 0;
	}
}
