/*
 * Reads every row of EMAILSETTINGREPLPARAM into a map from parameter number to parameter name,
 * using one query and no domain objects.
 */
package obvatia.dal.applicationaccess;

import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.exceptions.ServerArchipelException;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.stereotype.Repository;

/** Reads EMAILSETTINGREPLPARAM: the parameters that e-mail settings may use in their texts, by number. */
@Repository
public class PDEmailSettingReplParam implements IPersistenceDelegateBasic {

	public Map<Integer, String> getReplaceableParameters() throws ServerArchipelException {
		// A LinkedHashMap keeps the query's order, so iteration runs by ascending PARAMETERNUMBER;
		// if a number occurs twice, its last name wins.
		Map<Integer, String> parameters = new LinkedHashMap<>();
		for (Object[] row : DbUtils.queryRows("select PARAMETERNUMBER, PARAMETERNAME from EMAILSETTINGREPLPARAM order by PARAMETERNUMBER")) {
			// The cast to int keeps only the low 32 bits of the number.
			parameters.put((int) DbUtils.asLong(row[0]), (String) row[1]);
		}
		return parameters;
	}
}
