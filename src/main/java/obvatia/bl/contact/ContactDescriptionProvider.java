/*
 * Turns contact-related values into display text. Descriptions of a persistent object come from a
 * preferred language, falling back to the plant language. Numeric status and priority codes become
 * localized strings from one resource bundle. Unknown codes and missing descriptions give an empty
 * string rather than an error.
 */
package obvatia.bl.contact;

import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.customer.Language;
import obvatia.spring.IABSInjectable;
import obvatia.util.ABSResourceBundle;

import java.util.Locale;

import org.springframework.stereotype.Service;

@Service
public class ContactDescriptionProvider implements IABSInjectable {

	public static final String BUNDLE_NAME = "SendContactNotification_Res";

	public String getDescriptionBasedOnFirstOrPlantLanguage(PersistentObjectDesc po, Language firstLanguage, Language plantLanguage) {
		if (po == null)
			return "";
		// A missing description in the first language, or one with empty text, triggers the
		// fallback. If both languages lack text, the result is "".
		String desc = po.getDescription(firstLanguage) != null ? po.getDescription(firstLanguage).getDescription() : "";
		if (desc.isEmpty()) {
			desc = po.getDescription(plantLanguage) != null ? po.getDescription(plantLanguage).getDescription() : "";
		}
		return desc;
	}

	public String getStatusDescriptionFromResource(int status, Locale locale) {
		// The bundle is looked up again on every call for the given locale.
		ABSResourceBundle res = ABSResourceBundle.getBundle(BUNDLE_NAME, locale);
		String string;
		// Only codes 1 to 6 are mapped. For example, 3 yields the contactStatusInProgress text,
		// while 0 or 7 yields "".
		switch (status) {
			case 1:
				string = res.getString("contactStatusNew");
				break;
			case 2:
				string = res.getString("contactStatusFollowUp");
				break;
			case 3:
				string = res.getString("contactStatusInProgress");
				break;
			case 4:
				string = res.getString("contactStatusCompleted");
				break;
			case 5:
				string = res.getString("contactStatusReviewed");
				break;
			case 6:
				string = res.getString("contactStatusClosed");
				break;
			default:
				string = "";

		}
		return string;
	}

	public String getPriorityDescriptionFromResource(int priority, Locale locale) {
		ABSResourceBundle res = ABSResourceBundle.getBundle(BUNDLE_NAME, locale);
		String string;
		// Only priorities 1 to 3 are mapped. For example, 2 gives contactPriorityMedium and any
		// other value gives "".
		switch (priority) {
			case 1:
				string = res.getString("contactPriorityLow");
				break;
			case 2:
				string = res.getString("contactPriorityMedium");
				break;
			case 3:
				string = res.getString("contactPriorityHigh");
				break;
			default:
				string = "";
		}
		return string;
	}

}
