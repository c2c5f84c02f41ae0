/*
 * Lazily created singleton that maps an interface type number to the matching importer bean
 * fetched from Main.
 */
package obvatia.bl.garment;

import obvatia.bl.Main;

public class GarmentDispenserImporterFactory {

	private static GarmentDispenserImporterFactory instance = null;
	
	/**
	 * Singleton pattern
	 */
	private GarmentDispenserImporterFactory(){
		
	}
	
	/**
	 * Singleton pattern
	 */
	public static GarmentDispenserImporterFactory getInstance(){
		
		if (instance == null)
			instance = new GarmentDispenserImporterFactory();
		return instance;
	}
	
	
	public GDImporter getGDInterface(int interfaceType) {
		
		// Types 1, 2, 3, 4 and 6 get a specific importer; any other value, 5 included, falls back
		// to the ABS standard importer, so no type number is rejected here.
		switch (interfaceType) {
			
			case 1 : return Main.getBean(GDImporterInterfaceLCT.class);
			case 2 : return Main.getBean(GDImporterInterfaceKannegiesser.class); 
			case 3 : return Main.getBean(GDImporterInterfaceUnimat.class);
			case 4 : return Main.getBean(GDImporterInterfaceUnimatCheckin.class);
			case 6 : return Main.getBean(GDImporterInterfaceWnC.class); 
			default : return Main.getBean(GDImporterInterfaceABSStandard.class);
		}
		
	}
	
	
}
