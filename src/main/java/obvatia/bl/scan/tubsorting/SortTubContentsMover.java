package obvatia.bl.scan.tubsorting;

import org.springframework.stereotype.Service;

/** Moves the contents of a sort tub to a new tub. */
@Service
public class SortTubContentsMover {
}
