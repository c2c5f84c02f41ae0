/*
 * Hands out the uploader for an interface number by passing the number on to
 * GarmentDispenserUploaderFactory; this singleton keeps no state of its own.
 */
package obvatia.bl.garment;

/**
 * The exporters of the garment dispenser interfaces (operation 19 of GarmentDispenserFactory):
 * exporting to a dispenser is sending it the interface's pending transactions, which the
 * interface's uploader does.
 */
public class GarmentDispenserExporterFactory {

	private static GarmentDispenserExporterFactory instance = null;

	/**
	 * Singleton pattern
	 */
	private GarmentDispenserExporterFactory() {
	}

	/**
	 * Singleton pattern
	 */
	public static GarmentDispenserExporterFactory getInstance() {
		if (instance == null)
			instance = new GarmentDispenserExporterFactory();
		return instance;
	}

	/**
	 * Only delegates, so an unknown interfaceType gets whatever GarmentDispenserUploaderFactory
	 * returns for it.
	 */
	public GDUploader getGDInterface(int interfaceType) {
		return GarmentDispenserUploaderFactory.getInstance().getGDInterface(interfaceType);
	}
}
