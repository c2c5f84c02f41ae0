/*
 * Reads WnC_IN_*.txt files and stores their rows with GDTRANSACTIONTYPE 6.
 */
package obvatia.bl.garment;

import org.springframework.stereotype.Service;

/** The garment dispenser import for interface 6 (WnC). */
@Service
public class GDImporterInterfaceWnC extends GDImporterFileInterface {

	public GDImporterInterfaceWnC() {
		super(6, "WnC");
	}
}
