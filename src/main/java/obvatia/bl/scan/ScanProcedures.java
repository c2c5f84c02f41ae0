package obvatia.bl.scan;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/** The steps of the scan dialogs (inscan, outscan, picking ...), initialised per use. */
@Service
@Scope("prototype")
public class ScanProcedures {
}
