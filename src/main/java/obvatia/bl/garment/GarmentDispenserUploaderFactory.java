/*
 * Lazily created singleton that maps an interface type number to the matching uploader bean
 * fetched from Main; the main factory sends UPLOAD requests here.
 */
package obvatia.bl.garment;

import obvatia.bl.Main;

public class GarmentDispenserUploaderFactory {
	
private static GarmentDispenserUploaderFactory instance = null;
	
	/**
	 * Singleton pattern
	 */
	private GarmentDispenserUploaderFactory(){
		
	}
	
	/**
	 * Singleton pattern
	 */
	public static GarmentDispenserUploaderFactory getInstance(){
		
		if (instance == null)
			instance = new GarmentDispenserUploaderFactory();
		return instance;
	}

	public GDUploader getGDInterface(int interfaceType) {
		
		// Types 1 to 4 and 6 map to specific uploaders; any other value, 5 included, gets the ABS
		// standard uploader.
		switch (interfaceType) {
		
			case 1 : return Main.getBean(GDUploaderInterfaceLCT.class);
			case 2 : return Main.getBean(GDUploaderInterfaceKannegiesser.class); 
			case 3 : return Main.getBean(GDUploaderInterfaceUnimat.class);
			case 4 : return Main.getBean(GDUploaderInterfaceUnimatCheckin.class);
			case 6 : return Main.getBean(GDUploaderInterfaceWCN.class); 
			default : return Main.getBean(GDUploaderInterfaceABSStandard.class);
		}
	}
	
}
