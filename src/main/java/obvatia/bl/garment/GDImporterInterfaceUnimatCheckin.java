/*
 * Reads UnimatCheckin_IN_*.txt files, a prefix that Unimat's prefix does not match, and stores
 * their rows with GDTRANSACTIONTYPE 4.
 */
package obvatia.bl.garment;

import org.springframework.stereotype.Service;

/** The garment dispenser import for interface 4 (UnimatCheckin). */
@Service
public class GDImporterInterfaceUnimatCheckin extends GDImporterFileInterface {

	public GDImporterInterfaceUnimatCheckin() {
		super(4, "UnimatCheckin");
	}
}
