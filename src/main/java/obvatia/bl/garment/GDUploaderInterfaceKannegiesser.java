/*
 * Registers the garment dispenser file upload as a Spring service, passing interface number 2 and
 * its name to GDUploaderFileInterface, which does the work.
 */
package obvatia.bl.garment;

import org.springframework.stereotype.Service;

/** The garment dispenser upload for interface 2 (Kannegiesser). */
@Service
public class GDUploaderInterfaceKannegiesser extends GDUploaderFileInterface {

	public GDUploaderInterfaceKannegiesser() {
		super(2, "Kannegiesser");
	}
}
