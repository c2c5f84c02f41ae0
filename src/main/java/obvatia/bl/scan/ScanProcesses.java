package obvatia.bl.scan;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/** Scans that other jobs run as part of their own processing. */
@Service
@Scope("prototype")
public class ScanProcesses {
}
