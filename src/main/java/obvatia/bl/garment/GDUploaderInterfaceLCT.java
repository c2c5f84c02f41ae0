/*
 * Spring service that passes interface number 1 and its name to GDUploaderFileInterface, which
 * does the whole upload.
 */
package obvatia.bl.garment;

import org.springframework.stereotype.Service;

/** The garment dispenser upload for interface 1 (LCT). */
@Service
public class GDUploaderInterfaceLCT extends GDUploaderFileInterface {

	public GDUploaderInterfaceLCT() {
		super(1, "LCT");
	}
}
