package obvatia.bl.delivery;

import obvatia.bl.GenericService;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.delivery.PDDeliveryVariations;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Date;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Imports orders from the files in the folder of the setting IMPDIRTVN (the counterpart of the delivery note export to
 * EXPDIRTVN). Each line "customer;department;distribution point;product code;size code;quantity;yyyyMMdd" becomes a
 * delivery variation of origin 6 (import); a file that is read is moved to the sub-folder "processed".
 */
@Service
public class ImportOrdersTVNO extends GenericService {

	static final int ORIGIN_IMPORT = 6;
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyyMMdd");

	private Plant plant;
	private String settingName = "IMPDIRTVN";
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	private PDDeliveryVariations pdDeliveryVariations;

	public void initialize(Plant plant) {
		this.plant = plant;
		this.settingName = "IMPDIRTVN";
	}

	/** Reads the folder of the setting instead of IMPDIRTVN (for the other order imports). */
	void initialize(Plant plant, String settingName) {
		this.plant = plant;
		this.settingName = settingName;
	}

	/** Imports every file of the folder; the number of order lines imported. */
	public int doImport() throws ServerArchipelException {
		String dirPath = systemSettingsAndModulesMgr.getStringSettingValue(plant, settingName);
		File[] files = dirPath == null || dirPath.isBlank() ? null : new File(dirPath).listFiles(File::isFile);
		int imported = 0;
		if (files == null) {
			return 0;
		}
		File done = new File(dirPath, "processed");
		done.mkdirs();
		for (File file : files) {
			try {
				for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
					try {
						imported += importLine(line) ? 1 : 0;
					} catch (NumberFormatException | DateTimeParseException e) {
						// a header or badly formatted line is not an order line and is skipped
					}
				}
				Files.move(file.toPath(), new File(done, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				ExceptionHandlerServer.handleWithLogOnly(e, file.getPath());
			}
		}
		return imported;
	}

	/** Imports one order line; false for an empty line or one whose distribution point, product or size is unknown. */
	boolean importLine(String line) throws ServerArchipelException {
		String[] f = line.split(";");
		if (f.length < 7) {
			return false;
		}
		long dp = DbUtils.queryLong(-1, "select DP.DISTRIBUTIONPOINT_ID from DISTRIBUTIONPOINT DP, DEPARTMENT D, CUSTOMER C where D.DEPARTMENT_ID = DP.DEPARTMENT_ID"
				+ " and C.CUSTOMER_ID = D.CUSTOMER_ID and C.CUSTOMERNUMBER = ? and D.DEPARTMENTNUMBER = ? and DP.DISTRIBUTIONPOINTNUMBER = ?",
				Long.valueOf(f[0].trim()), Long.valueOf(f[1].trim()), Long.valueOf(f[2].trim()));
		List<Object[]> product = DbUtils.queryRows("select PL.PRODUCT_ID, PL.SIZEDEFINITION_ID, PL.FINISHINGMETHOD_ID from PRODUCTLISTPERDISTRIBPOINT PL, PRODUCT P,"
				+ " SIZEDEFINITION SD where P.PRODUCT_ID = PL.PRODUCT_ID and SD.SIZEDEFINITION_ID = PL.SIZEDEFINITION_ID and PL.DISTRIBUTIONPOINT_ID = ? and P.CODE = ?"
				+ " and SD.CODE = ?", dp, f[3].trim(), f[4].trim());
		if (dp < 0 || product.isEmpty()) {
			return false;
		}
		DeliveryVariations dv = new DeliveryVariations();
		dv.setDistributionPoint(new DistributionPoint(dp));
		dv.setProduct(new Product(DbUtils.asLong(product.get(0)[0])));
		dv.setSizeDefinition(new SizeDefinition(DbUtils.asLong(product.get(0)[1])));
		dv.setFinishingMethod(new FinishingMethod(DbUtils.asLong(product.get(0)[2])));
		dv.setAmount(Integer.parseInt(f[5].trim()));
		dv.setDeliveryDate(Date.valueOf(LocalDate.parse(f[6].trim(), DATE)));
		dv.setOrigin(ORIGIN_IMPORT);
		pdDeliveryVariations.setBusinessUnitsOnDV(dv);
		pdDeliveryVariations.createOrStoreDV(dv, true);
		return true;
	}
}
