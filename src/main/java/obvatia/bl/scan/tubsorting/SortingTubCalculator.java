/*
 * For each rule of the plant, in ascending id, the calculator reads the rule's components and asks
 * the validator about each one. The first rule that passes ends the search even when it has no
 * open tub, so later rules are never tried.
 */
package obvatia.bl.scan.tubsorting;

import java.util.ArrayList;
import java.util.List;

import obvatia.dal.DbUtils;
import obvatia.dal.scan.tubsorting.PDSortTub;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Determines the sort tub in use for a unique item: the first sorting rule of the plant (in the
 * order of the rules) whose components all accept the item, and the open tub sorted by that rule.
 */
@Service
public class SortingTubCalculator {

	@Autowired
	private PDSortTub pdSortTub;

	@Autowired
	private SortingRuleComponentValidator validator;

	/** The matching rule and its open tub; sortTubID 0 when the rule has no open tub, both 0 when no rule matches. */
	public SortTubResponseDTO determineTubInUseForUniqueItem(UniqueItemTubSortingInfo uiTubSortingInfo, long plantID) throws ServerArchipelException {
		SortTubResponseDTO response = new SortTubResponseDTO();
		// Ascending SORTINGRULE_ID is the priority order. For example, if rules 4 and 9 both
		// accept the item, rule 4 wins even when only rule 9 has an open tub, and the response
		// carries rule 4 with sortTubID 0.
		for (long sortingRuleID : DbUtils.queryLongs("select SORTINGRULE_ID from SORTINGRULE where PLANT_ID = ? order by SORTINGRULE_ID", plantID)) {
			if (acceptsItem(sortingRuleID, uiTubSortingInfo)) {
				response.setSortingRuleID(sortingRuleID);
				SortTub tub = pdSortTub.getOpenSortTubForSortingRule(sortingRuleID);
				if (tub != null) {
					response.setSortTubID(tub.getID());
					response.setTubNumber(tub.getTubNumber());
				}
				return response;
			}
		}
		return response;
	}

	/** Whether the rule has components and each accepts the item. */
	private boolean acceptsItem(long sortingRuleID, UniqueItemTubSortingInfo info) throws ServerArchipelException {
		List<SortingRuleComponent> components = new ArrayList<>();
		// Components are queried again for every rule, one query per rule; SORTFIELD is narrowed
		// from long to int by a cast.
		for (Object[] row : DbUtils.queryRows("select SORTFIELD, REFERENCEID from SORTINGRULECOMPONENT where SORTINGRULE_ID = ?", sortingRuleID)) {
			SortingRuleComponent component = new SortingRuleComponent();
			component.setSortField((int) DbUtils.asLong(row[0]));
			component.setReferenceID(DbUtils.asLong(row[1]));
			components.add(component);
		}
		// A rule with no components matches nothing rather than everything; without this check the
		// loop below would return true.
		if (components.isEmpty()) {
			return false;
		}
		// Every component must accept the item, and the first rejection ends the check.
		for (SortingRuleComponent component : components) {
			if (!validator.isUniqueItemValidatingComponent(info, component)) {
				return false;
			}
		}
		return true;
	}
}
