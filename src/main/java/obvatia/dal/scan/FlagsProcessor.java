package obvatia.dal.scan;

import org.springframework.stereotype.Component;

/** Attaches flags to, or removes them from, the unique items that a filter selects. */
@Component
public class FlagsProcessor {
}
