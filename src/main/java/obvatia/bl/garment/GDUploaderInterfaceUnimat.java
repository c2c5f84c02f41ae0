/*
 * Spring service that passes interface number 3 and its name to GDUploaderFileInterface, which
 * carries out the whole upload.
 */
package obvatia.bl.garment;

import org.springframework.stereotype.Service;

/** The garment dispenser upload for interface 3 (Unimat). */
@Service
public class GDUploaderInterfaceUnimat extends GDUploaderFileInterface {

	public GDUploaderInterfaceUnimat() {
		super(3, "Unimat");
	}
}
