/*
 * Reads ALTERNATIVESIZEDEFINITION, which links a size definition to other size definitions,
 * optionally marked with ALTERNATIVE = 'Y'. The list methods return SizeDefinition objects holding
 * only the ID and code, ordered by code, and the check method returns whether a marked link
 * exists.
 */
package obvatia.dal.product;

import obvatia.dal.DbUtils;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.product.SizeDefinition;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

@Repository
public class PDAlternativeSizeDefinition {

	public List<SizeDefinition> getAllFinishedSizeDefinitions(long sizeDefID, boolean filterOnAlternativeSize) throws ServerArchipelException {
		// The sizes that the (unfinished) size can be finished to; with filterOnAlternativeSize only those marked as alternative.
		List<SizeDefinition> result = new ArrayList<>();
		// The flag condition is appended only when requested, so without it links of every
		// ALTERNATIVE value are returned.
		for (Object[] row : DbUtils.queryRows("select SD.SIZEDEFINITION_ID, SD.CODE from ALTERNATIVESIZEDEFINITION ASD join SIZEDEFINITION SD "
				+ "on SD.SIZEDEFINITION_ID = ASD.ALTERNATIVESIZE_ID where ASD.SIZEDEFINITION_ID = ?" + (filterOnAlternativeSize ? " and ASD.ALTERNATIVE = 'Y'" : "")
				+ " order by SD.CODE", sizeDefID)) {
			SizeDefinition sd = new SizeDefinition(((Number) row[0]).longValue());
			sd.setCode((String) row[1]);
			result.add(sd);
		}
		return result;
	}

	public boolean isAlternativeForSize(long sizeDefID, long alternativeSIzeToCheck) throws ServerArchipelException {
		// True only when the link exists and is marked Y; an unmarked link gives false.
		return DbUtils.queryLong(0, "select count(*) from ALTERNATIVESIZEDEFINITION where SIZEDEFINITION_ID = ? and ALTERNATIVESIZE_ID = ? and ALTERNATIVE = 'Y'",
				sizeDefID, alternativeSIzeToCheck) > 0;
	}

	public List<SizeDefinition> getAllAlternativeSizesForProductSize(long sizeDefID, long productID) throws ServerArchipelException {
		// The alternative sizes of the size that the product also has.
		List<SizeDefinition> result = new ArrayList<>();
		// The PRODUCTSIZE join keeps only sizes the product has. productID is bound first because
		// its placeholder sits in the join, before the where clause.
		for (Object[] row : DbUtils.queryRows("select SD.SIZEDEFINITION_ID, SD.CODE from ALTERNATIVESIZEDEFINITION ASD join SIZEDEFINITION SD "
				+ "on SD.SIZEDEFINITION_ID = ASD.ALTERNATIVESIZE_ID join PRODUCTSIZE PS on PS.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID and PS.PRODUCT_ID = ? "
				+ "where ASD.SIZEDEFINITION_ID = ? and ASD.ALTERNATIVE = 'Y' order by SD.CODE", productID, sizeDefID)) {
			SizeDefinition sd = new SizeDefinition(((Number) row[0]).longValue());
			sd.setCode((String) row[1]);
			result.add(sd);
		}
		return result;
	}
}
