/*
 * A weekday entity with a code, a day number, and descriptions and codes per language. Two lists
 * of DescriptionObject hold the translations: the add methods append to them, and the lookup
 * methods scan them for the first entry whose language id matches.
 */
package obvatia.bl.customer;

import java.util.ArrayList;
import java.util.List;
import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;

public class Day extends PersistentObject {

    /**
     * This single code string is separate from allCodes; getCode(Language) reads only allCodes.
     */
    private String code;
    /**
     * DeliverySchemeProcedures compares this with ABSDateUtils.getABSDayOfWeek of a date to tell
     * whether a delivery falls on that weekday.
     */
    private byte dayNumber;

    public Day() {
    }
    public Day(long id) {
        super(id);
    }
    /** A link to the same day as the given one (null: no id). */
    public Day(Day day) {
        // Copies only the id, so the code, day number, descriptions and codes stay empty; the
        // result is a reference that still has to be loaded, not a copy.
        super(day == null ? 0 : day.getID());
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public byte getDayNumber() {
        return dayNumber;
    }

    public void setDayNumber(byte dayNumber) {
        this.dayNumber = dayNumber;
    }

    /** The descriptions of the object, one per language. */
    private List<DescriptionObject> allDescriptions = new ArrayList<>();

    public List<DescriptionObject> getAllDescriptions() {
        return allDescriptions;
    }

    /**
     * Setting the list to null makes getDescription and addDescription throw a
     * NullPointerException.
     */
    public void setAllDescriptions(List<DescriptionObject> allDescriptions) {
        this.allDescriptions = allDescriptions;
    }

    /** The description in the language, null when there is none. */
    public DescriptionObject getDescription(Language language) {
        for (DescriptionObject description : allDescriptions) {
            // Matches by language id, not by object identity. A null language, or a description
            // without a language, never matches; when a language occurs twice, the first entry
            // wins.
            if (language != null && description.getLanguage() != null && description.getLanguage().getID() == language.getID()) {
                return description;
            }
        }
        return null;
    }

    public void addDescription(DescriptionObject description) {
        allDescriptions.add(description);
    }

    /** The codes of the day, one per language. */
    private List<DescriptionObject> allCodes = new ArrayList<>();

    /** The code of the day in the language, null when there is none. */
    public DescriptionObject getCode(Language language) {
        // Follows the same rule as getDescription: match by language id, first match wins, and
        // null when nothing matches.
        for (DescriptionObject code : allCodes) {
            if (language != null && code.getLanguage() != null && code.getLanguage().getID() == language.getID()) {
                return code;
            }
        }
        return null;
    }

    public void addCode(DescriptionObject code) {
        allCodes.add(code);
    }
}
