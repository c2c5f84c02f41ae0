/*
 * Groups all form layouts by type, each as an ID, code and description. Rows arrive ordered by
 * type and code and are appended in that order, so each list is sorted by code even though the
 * HashMap keeps no key order.
 */
package obvatia.dal.plant;

import obvatia.dal.DbUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.HashMap;
import obvatia.dto.DTOCodeDescription;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

@Repository
public class PDFormLayout {

	public Map<Integer, List<DTOCodeDescription>> getMapByFormLayoutType(SelectionCriteria sc) throws ServerArchipelException {
		// The form layouts grouped by their type, each as ID, code and description.
		Map<Integer, List<DTOCodeDescription>> result = new HashMap<>();
		for (Object[] row : DbUtils.queryRows("select FORMLAYOUTTYPE, FORMLAYOUT_ID, CODE, DESCRIPTION from FORMLAYOUT order by FORMLAYOUTTYPE, CODE")) {
			// A NULL FORMLAYOUTTYPE is grouped under key 0, together with any layouts whose type
			// really is 0.
			int type = row[0] == null ? 0 : ((Number) row[0]).intValue();
			result.computeIfAbsent(type, t -> new ArrayList<>())
					.add(new DTOCodeDescription(((Number) row[1]).longValue(), (String) row[2], (String) row[3], null));
		}
		return result;
	}
}
