/*
 * Reads Unimat_IN_*.txt files, and the rows it inserts get GDTRANSACTIONTYPE 3.
 */
package obvatia.bl.garment;

import org.springframework.stereotype.Service;

/** The garment dispenser import for interface 3 (Unimat). */
@Service
public class GDImporterInterfaceUnimat extends GDImporterFileInterface {

	public GDImporterInterfaceUnimat() {
		super(3, "Unimat");
	}
}
