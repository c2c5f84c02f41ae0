/*
 * Registers the garment dispenser file upload as a Spring service, passing interface number 5 and
 * its name to GDUploaderFileInterface, which does the work.
 */
package obvatia.bl.garment;

import org.springframework.stereotype.Service;

/** The garment dispenser upload for interface 5 (ABSStandard). */
@Service
public class GDUploaderInterfaceABSStandard extends GDUploaderFileInterface {

	public GDUploaderInterfaceABSStandard() {
		super(5, "ABSStandard");
	}
}
