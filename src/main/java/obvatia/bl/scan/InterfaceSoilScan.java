/*
 * Imports soil-scan files for one plant from a directory set by the IMPDIRSOILSCAN setting,
 * handing each matching file to pdScan.callImportSoilScan. Matching files are sorted by name, and
 * each is renamed before import and copied into the PROCESSED subfolder after it. The res bundle
 * and debugLevel are set at the start of importSoilScan and read for the rest of the run. Errors
 * are written to the log, not thrown, except ServerArchipelException as declared.
 */
package obvatia.bl.scan;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.scan.PDScan;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSFileUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSServerUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InterfaceSoilScan implements MethodObject {
	/**
	 * Static, so it is shared by every instance; each importSoilScan call reloads it for the
	 * current session's locale.
	 */
	protected static ABSResourceBundle res;
	
	public static final String importFileNameExtensionCor = ".cor";
	/**
	 * Stays 0 when the DEBUG_LEVEL setting cannot be read; 6 turns on per-file logging, and any
	 * value above 0 logs the no-files message.
	 */
	private int debugLevel = 0;
	private PDScan pdScan;
	/**
	 * Read when the instance is built, so each prototype-scoped instance keeps the session current
	 * at its creation.
	 */
	private Session session = ServerSessionMgr.getCurrentSession();
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	/**
	 * Thrown when no file matches and caught at the end of importSoilScan, so an empty folder is
	 * only logged, and only when debugLevel is above 0.
	 */
	public class NoFilesException extends Exception {
		public NoFilesException(String strMessage) {
			super(strMessage);
		}

	}
	
	public void importSoilScan(PlantProcess plantProcess) throws ServerArchipelException {
		res = ABSResourceBundle.getBundle("InterfaceSoilScan_Res",session.getLocale());
		Plant plant = plantProcess.getPlant();
		String importFileNameMask = "SOILSCAN_" + plant.getCode();
		try{
			String dirPath = "";
			try{
				dirPath = systemSettingsAndModulesMgr.getStringSettingValue(plant, "IMPDIRSOILSCAN"); 
			}catch(Exception ex){
				// A null dirPath makes the blank check below throw the invalid-directory message.
				ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSystemSetting") + " IMPDIRSOILSCAN"); // was added to the log by the exc method
				dirPath = null;
			}
			
			//debug mode
			try{
				debugLevel = systemSettingsAndModulesMgr.getIntSettingValue(plant, "DEBUG_LEVEL");
			}catch(Exception e){
				ExceptionHandlerServer.addToLogOnly("Could not get debug Level");
			}
			if ((dirPath == null) || ("".equals(dirPath.trim()))) {
				throw new Exception(res.getString("msgImpDirectoryInvalid"));
			}
			try{
				ABSFileUtils.checkFolderExists(dirPath);
			}catch(FileNotFoundException fnfe){
				throw new Exception(res.getString("msgImpDirectoryInvalid"),fnfe);
			}

			// a filtering pattern that will be used to retrieve only some of the files from the import folder
			// files that have the file name beginning with importFileNameMask and
			// have file extension .txt or .cor
			
			File folderWithExports = new File(dirPath);
			
			File [] filesToProcess = folderWithExports.listFiles(pathname -> {
				String fileName = pathname.getName().toLowerCase();
				// Matching ignores case, so for plant code P1 both SOILSCAN_P1_a.TXT and
				// soilscan_p1.cor are accepted.
				return pathname.isFile()
	                && (importFileNameMask == null || (
	                fileName.toLowerCase().startsWith(importFileNameMask.toLowerCase()) && 
	                (fileName.toLowerCase().endsWith(".txt".toLowerCase()) || fileName.toLowerCase().endsWith(importFileNameExtensionCor.toLowerCase())))); 
				});
				
			// listFiles returns null when the path is not a directory or cannot be read, so null
			// and empty are handled alike.
			if (filesToProcess == null || filesToProcess.length <= 0)
				throw new NoFilesException(res.getString("msgNoFilesToImport"));
			
			// File sorts by path name, so files are imported in name order.
			Arrays.sort(filesToProcess);
			
			int i;
			File src;
			File tgt;
			try{
				if(this.debugLevel == 6)
					ExceptionHandlerServer.addToLog(res.getString("msgCheckingForFiles") + " " + dirPath);
				
				for (i = 0; i < filesToProcess.length; i++) {
					String fileName = filesToProcess[i].getName();
					if(this.debugLevel == 6)
						ExceptionHandlerServer.addToLog(res.getString("msgFileName") + " " + fileName);
					
					src = new File(dirPath, fileName);

					// Drops the last three characters of the extension: SOILSCAN_P1.txt becomes
					// SOILSCAN_P1.ABS and SOILSCAN_P1.cor becomes SOILSCAN_P1.ABC.
					fileName = fileName.substring(0, fileName.length() - 3)
							+ (fileName.toLowerCase().endsWith(".txt") ? "ABS" : "ABC");
					tgt = new File(dirPath, fileName);
					boolean isRenamed = src.renameTo(tgt); // to avoid situation when the file
															// is imported and then it is replaced in the dir by another
															// file with the same name
					
					if(!isRenamed){
						if(this.debugLevel == 6)
							ExceptionHandlerServer.addToLog(res.getString("msgFileExtensionChanged") + " "
							+ dirPath);
						// A file that cannot be renamed is skipped and is not imported.
						continue;
					}
					// The import is given the renamed name, not the listed one.
					pdScan.callImportSoilScan(plant, fileName); 
					
					
					// copy the imported file to the "PROCESSED" folder
					src = new File(dirPath, fileName);
					

					boolean isLinuxOS = "linux".equalsIgnoreCase(System.getProperty("os.name"));
					
					String separator = "\\";
					if(isLinuxOS)
						separator = "/";
					
					File destFolder = new File(dirPath + separator 
								+ "PROCESSED");
					
					// the out folder must already exist
					if (!destFolder.isDirectory()) {
						// Thrown after the import has already run, so that file stays renamed but
						// is not copied; the catch below also stops the loop for the remaining
						// files.
						throw new Exception("destination folder is not a Directory " + destFolder.getName());
					}
					
					tgt = new File(dirPath + separator + "PROCESSED", src.getName());
					ABSServerUtils.copyFile(src, tgt, true);
				}
			}catch(Exception e){
				// Any exception inside the loop ends it here, so files after the failing one wait
				// for the next call.
				ExceptionHandlerServer.handle(e);
			}
			
			
		}catch(NoFilesException ex){
			if (this.debugLevel > 0)
				ExceptionHandlerServer.addToLog(ex.getMessage());
		}catch(Exception ex){
			ExceptionHandlerServer.handleWithLogOnly(ex, ""); // is added to the log by the method
		}
	}
}
