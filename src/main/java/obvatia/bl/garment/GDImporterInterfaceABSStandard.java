/*
 * Reads ABSStandard_IN_*.txt files and stores their rows with GDTRANSACTIONTYPE 5.
 */
package obvatia.bl.garment;

import org.springframework.stereotype.Service;

/** The garment dispenser import for interface 5 (ABSStandard). */
@Service
public class GDImporterInterfaceABSStandard extends GDImporterFileInterface {

	public GDImporterInterfaceABSStandard() {
		super(5, "ABSStandard");
	}
}
