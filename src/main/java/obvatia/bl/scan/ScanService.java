package obvatia.bl.scan;

import org.springframework.stereotype.Service;

/** The scanning jobs that the REST controllers and ScanMgr hand on. */
@Service
public class ScanService {
}
