/*
 * Takes the records read from the app's import folder under the install directory and hands them
 * straight to HHTImportExport.bookCounts, tagged with the source name. All parsing and booking
 * rules therefore live in that service.
 */
package obvatia.bl.delivery;

import external.counting.CountTransfer;
import obvatia.bl.GenericService;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.util.ABSFolders;

import java.io.File;

import org.springframework.stereotype.Service;

/**
 * Import of the stock counts of the EasyMobiDik counting app (plant process 16): its upload is taken from the folder Import/EasyMobiDik of the
 * install folder (stand-in external.counting.CountTransfer), in the record format of HHTImportExport, and booked the same way.
 */
@Service
public class EasyMobiDikImportExport extends GenericService {

	private HHTImportExport hhtImportExport;

	/**
	 * The folder path is joined with File.separator, so on Unix it reads <install
	 * dir>/Import/EasyMobiDik. Any exception from reading or booking reaches the caller unchanged.
	 */
	public void importStockCountsFromEasyMobiDik(PlantProcess plantprocess) throws Exception {
		hhtImportExport.bookCounts(CountTransfer.takeRecords(ABSFolders.getInstance().getInstallDir() + File.separator + "Import" + File.separator + "EasyMobiDik"),
				"EasyMobiDik");
	}
}
