/*
 * Reads LCT_IN_*.txt files and stores their rows with GDTRANSACTIONTYPE 1.
 */
package obvatia.bl.garment;

import org.springframework.stereotype.Service;

/** The garment dispenser import for interface 1 (LCT). */
@Service
public class GDImporterInterfaceLCT extends GDImporterFileInterface {

	public GDImporterInterfaceLCT() {
		super(1, "LCT");
	}
}
