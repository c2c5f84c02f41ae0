/*
 * Registers the garment dispenser file upload as a Spring service, passing interface number 4 and
 * its name to GDUploaderFileInterface, which does the work.
 */
package obvatia.bl.garment;

import org.springframework.stereotype.Service;

/** The garment dispenser upload for interface 4 (UnimatCheckin). */
@Service
public class GDUploaderInterfaceUnimatCheckin extends GDUploaderFileInterface {

	public GDUploaderInterfaceUnimatCheckin() {
		super(4, "UnimatCheckin");
	}
}
