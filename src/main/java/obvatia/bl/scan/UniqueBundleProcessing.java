package obvatia.bl.scan;

import org.springframework.stereotype.Service;

/** Processes a validated unique bundle. */
@Service
public class UniqueBundleProcessing {
}
