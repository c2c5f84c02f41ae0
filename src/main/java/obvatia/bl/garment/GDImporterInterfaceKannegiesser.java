/*
 * Reads Kannegiesser_IN_*.txt files and stores their rows with GDTRANSACTIONTYPE 2.
 */
package obvatia.bl.garment;

import org.springframework.stereotype.Service;

/** The garment dispenser import for interface 2 (Kannegiesser). */
@Service
public class GDImporterInterfaceKannegiesser extends GDImporterFileInterface {

	public GDImporterInterfaceKannegiesser() {
		super(2, "Kannegiesser");
	}
}
