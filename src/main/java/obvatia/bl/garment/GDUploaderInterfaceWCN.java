/*
 * Spring service that passes interface number 6 and its name to GDUploaderFileInterface, which
 * does the whole upload.
 */
package obvatia.bl.garment;

import org.springframework.stereotype.Service;

/** The garment dispenser upload for interface 6 (WCN). */
@Service
public class GDUploaderInterfaceWCN extends GDUploaderFileInterface {

	public GDUploaderInterfaceWCN() {
		super(6, "WCN");
	}
}
