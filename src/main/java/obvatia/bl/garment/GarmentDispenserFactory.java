/*
 * Routes a request for a garment dispenser interface to one of three per-operation singleton
 * factories: UPLOAD (0) goes to the uploader factory, 19 to the exporter and 20 to the importer.
 * The lazily created singleton also builds, in its constructor, a fixed list of interface type
 * numbers for callers to read.
 */
package obvatia.bl.garment;

import obvatia.bl.scan.IScheduledProcessProcessor;

import java.util.ArrayList;
import java.util.List;

public class GarmentDispenserFactory {

	private static GarmentDispenserFactory instance = null;
	
	public static final int UPLOAD     		= 0;
	
	private List<Integer> interfaces;
	
	/**
	 * Singleton pattern
	 */
	private GarmentDispenserFactory() {
        initAllInterfaces();
	}

	/**
	 * Singleton pattern
	 */
	public static GarmentDispenserFactory getInstance() {
		if (instance == null) {
			instance = new GarmentDispenserFactory();
		}
		return instance;
	}

	public IScheduledProcessProcessor getGDInterface(int interfaceType) {
		// Defaults the operation to UPLOAD.
		return getGDInterface(UPLOAD, interfaceType);
	}
	
	
	public IScheduledProcessProcessor getGDInterface(int operation, int interfaceType) {
		switch (operation) {
			case UPLOAD     			: return GarmentDispenserUploaderFactory.getInstance().getGDInterface(interfaceType);
			case 19 : return GarmentDispenserExporterFactory.getInstance().getGDInterface(interfaceType);			
			case 20 : return GarmentDispenserImporterFactory.getInstance().getGDInterface(interfaceType);			
			// Any other operation code throws; there is no fallback factory.
			default                                : throw new UnsupportedOperationException();	
		}
			
	}
			
	public void initAllInterfaces(){
				
		interfaces = new ArrayList<Integer>();
    	interfaces.add(Integer.valueOf(6));
    	interfaces.add(Integer.valueOf(5));
    	interfaces.add(Integer.valueOf(3));
    	interfaces.add(Integer.valueOf(1));
    	interfaces.add(Integer.valueOf(2));
    	    	    	    	
	}
	
	public List<Integer> getAllInterfaces(){
		
		// Returns the live list, so changes made by one caller show for every later caller.
		return interfaces;
	}
	
	
}
