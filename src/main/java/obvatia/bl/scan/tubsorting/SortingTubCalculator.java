package obvatia.bl.scan.tubsorting;

import org.springframework.stereotype.Service;

/** Determines the sort tub in use for a unique item. */
@Service
public class SortingTubCalculator {
}
