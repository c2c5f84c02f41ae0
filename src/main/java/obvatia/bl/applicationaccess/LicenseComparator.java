/*
 * Parses two stored licences and returns one LicenseInfoAdjustment for each plant of the new
 * licence that is missing from the current licence or whose module list differs from it. The
 * result is never null. A null argument or a licence that cannot be parsed gives an empty list,
 * which looks the same as "no changes".
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.Module;
import obvatia.bl.plant.Plant;
import obvatia.license.LicInfo;
import obvatia.bl.PlantInfo;
import obvatia.util.LicenseUtils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Compares two stored licences (the current one and a new one): each plant of the new licence whose
 * modules differ from the current licence's gives one adjustment. A comparison only: a licence that
 * cannot be read gives no adjustments.
 */
@Service
public class LicenseComparator {

	public List<LicenseInfoAdjustment> compareLicenses(LicenseInfo currentLicense, LicenseInfo newLicense) {
		List<LicenseInfoAdjustment> adjustments = new ArrayList<>();
		// No exception for missing input; the caller just gets an empty list.
		if (currentLicense == null || newLicense == null) {
			return adjustments;
		}
		LicInfo current = read(currentLicense);
		LicInfo changed = read(newLicense);
		// parseLicenseData exceptions are swallowed in read, so an unreadable licence ends here
		// too.
		if (current == null || changed == null) {
			return adjustments;
		}
		// Only the new licence's plants are visited, so a plant that exists only in the current
		// licence gives no adjustment.
		for (PlantInfo plantInfo : changed.getPlants()) {
			// Plants are matched by ID. If the current licence lists the same ID twice, only the
			// first entry is compared.
			PlantInfo before = current.getPlants().stream().filter(p -> p.getID() == plantInfo.getID()).findFirst().orElse(null);
			// List.equals depends on order: the same modules in a different order count as a
			// change, as does a plant that is new in this licence.
			if (before == null || !modules(before).equals(modules(plantInfo))) {
				LicenseInfoAdjustment adjustment = new LicenseInfoAdjustment();
				adjustment.setServerLicenseInfoID(currentLicense.getID());
				adjustment.setClientLicenseInfoID(newLicense.getID());
				// Only the ID of the plant is known here, so the Plant has nothing else set.
				adjustment.setPlant(new Plant(plantInfo.getID()));
				adjustments.add(adjustment);
			}
		}
		return adjustments;
	}

	/** The plant's modules as code=value, expiry. */
	private static List<String> modules(PlantInfo plantInfo) {
		List<String> modules = new ArrayList<>();
		for (Module module : plantInfo.getModuleList()) {
			// Each module becomes one string, for example "CODE=5,<expire date>". A change of
			// value or expire date therefore counts as a difference, and a null expire date
			// compares as the text "null".
			modules.add(module.getCode() + "=" + module.getValue() + "," + module.getExpireDate());
		}
		return modules;
	}

	private static LicInfo read(LicenseInfo licenseInfo) {
		try {
			// Any exception, checked or not, makes the result null.
			return LicenseUtils.parseLicenseData(licenseInfo.getLicenseFilename(), licenseInfo.getCompressedLicense(), null, null, false);
		} catch (Exception e) {
			return null;
		}
	}
}
