/*
 * All four operations change the contents through PDSortTubContents first, then reopen the source
 * with rule 0, then recount totals last, so the counts reflect the contents after the change. Only
 * the two move variants carry a rule across: the new-tub path copies it onto a freshly created
 * tub, and the existing-tub path writes it with updateStatusAndRuleForSortTub. A merge leaves the
 * target's rule untouched.
 */
package obvatia.bl.scan.tubsorting;

import obvatia.dal.scan.tubsorting.PDSortTub;
import obvatia.dal.scan.tubsorting.PDSortTubContents;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Moves the contents of a sort tub to another tub. A move hands the tub's sorting rule on with the
 * contents and leaves the original tub empty, open and without a rule; a merge adds the contents to
 * a tub that keeps its own rule. The totals of both tubs are recounted from their contents.
 */
@Service
public class SortTubContentsMover {

	@Autowired
	private PDSortTub pdSortTub;

	@Autowired
	private PDSortTubContents pdSortTubContents;

	/** Moves the contents and rule to a new open tub with the number at the same workstation. */
	public void moveSortTubContentsToNewTub(SortTubDetailsDTO originalSortTub, int newSortTubNumber) throws ServerArchipelException {
		// The DTO supplies only the id here; workstation, business unit and rule are taken from
		// the tub as loaded.
		SortTub original = new SortTub(originalSortTub.getSortTubID());
		pdSortTub.load(original);
		SortTub newTub = new SortTub();
		newTub.setWorkstationID(original.getWorkstationID());
		newTub.setBusinessUnitID(original.getBusinessUnitID());
		newTub.setTubNumber(newSortTubNumber);
		newTub.setStatus(PDSortTub.STATUS_OPEN);
		newTub.setSortingRuleID(original.getSortingRuleID());
		// create must give the new tub its id before moveAll reads newTub.getID(); the rule is set
		// beforehand, so the tub is created already carrying it.
		pdSortTub.create(newTub);
		moveAll(original.getID(), newTub.getID());
	}

	/** Moves the contents and rule to the existing tub. */
	public void moveSortTubContentsToExistingTub(SortTubDetailsDTO originalSortTub, SortTub newSortTub) throws ServerArchipelException {
		// Here the rule is read from the DTO rather than from the stored tub, and the target is
		// set open with it before the contents arrive, replacing any rule it had.
		pdSortTub.updateStatusAndRuleForSortTub(newSortTub.getID(), PDSortTub.STATUS_OPEN, originalSortTub.getSortingRuleID());
		moveAll(originalSortTub.getSortTubID(), newSortTub.getID());
	}

	/** Adds the contents of the original tub to the new tub, which keeps its rule. */
	public void mergeSortTubContents(long originalSortTubID, long newSortTubID) throws ServerArchipelException {
		moveAll(originalSortTubID, newSortTubID);
	}

	/** Empties the tub: its contents are removed and its rule cleared. */
	public void clearSortTubContents(long sortTubID) throws ServerArchipelException {
		// Unlike moveAll, the contents are deleted rather than moved, so only this tub is
		// recounted.
		pdSortTubContents.deleteContents(sortTubID);
		pdSortTub.updateStatusAndRuleForSortTub(sortTubID, PDSortTub.STATUS_OPEN, 0);
		pdSortTub.recountTotals(sortTubID);
	}

	private void moveAll(long fromSortTubID, long toSortTubID) throws ServerArchipelException {
		// Contents move before the source is reset, and both recounts come last so they see the
		// final contents. For example, moving 5 items weighing 3.2 from tub A to an empty tub B
		// leaves A at 0 items and 0.0, and B at 5 items and 3.2.
		pdSortTubContents.moveContents(fromSortTubID, toSortTubID);
		pdSortTub.updateStatusAndRuleForSortTub(fromSortTubID, PDSortTub.STATUS_OPEN, 0);
		pdSortTub.recountTotals(fromSortTubID);
		pdSortTub.recountTotals(toSortTubID);
	}
}
