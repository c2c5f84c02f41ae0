/*
 * Converts a setting's stored text into a typed Java value once, when the object is built. Callers
 * of getValue can then cast by the data type code instead of parsing each time. When parsing
 * throws, the constructor logs a line if a log is given and keeps the raw text. A caller casting
 * by type can therefore still receive a String.
 */
package obvatia.bl.applicationaccess;

import obvatia.util.MessageQueueThread;

import java.io.Serializable;
import java.sql.Date;

/**
 * The value of a system setting of a plant as the settings cache holds it: typed by the setting's
 * data type (Integer, Long, Float, String, Character, Boolean, Date).
 */
public class SystemSettingMin implements Serializable {

	private static final long serialVersionUID = 1L;

	protected Object value;
	protected boolean usedAsDefault;

	protected SystemSettingMin() {
	}

	/** The typed value of the setting; a value that does not fit its type is logged and kept as text. */
	public SystemSettingMin(MessageQueueThread errorLog, SystemSetting ss) {
		this.usedAsDefault = ss.isUsedAsDefault();
		try {
			// RuntimeException covers NumberFormatException and the IllegalArgumentException from
			// Date.valueOf, so every parse failure reaches the fallback.
			this.value = toValue(ss.getDataType(), ss.getValue());
		} catch (RuntimeException e) {
			if (errorLog != null) {
				errorLog.add("System setting " + ss.getName() + " has value " + ss.getValue() + " that is not of type " + ss.getDataType());
			}
			this.value = ss.getValue();
		}
	}

	/**
	 * Maps I, L, F, C, B and D to Integer, Long, Float, Character, Boolean and java.sql.Date. For
	 * example, ("I", " 42 ") gives Integer 42 after trimming.
	 */
	static Object toValue(String dataType, String text) {
		if (text == null) return null;
		String t = text.trim();
		// A null data type is read as S, so the switch never sees null.
		switch (dataType == null ? "S" : dataType) {
		case "I": return Integer.valueOf(t);
		case "L": return Long.valueOf(t);
		case "F": return Float.valueOf(t);
		// Blank text gives a space instead of failing.
		case "C": return t.isEmpty() ? ' ' : t.charAt(0);
		// Only Y or true in any case, or 1, gives true. Any other text gives false, so type B
		// never fails.
		case "B": return "Y".equalsIgnoreCase(t) || "true".equalsIgnoreCase(t) || "1".equals(t);
		// Date.valueOf accepts only the yyyy-MM-dd form. Any other form throws, and the
		// constructor keeps the text.
		case "D": return Date.valueOf(t);
		// S and unknown codes return the original text untrimmed.
		default: return text;
		}
	}

	public Object getValue() {
		return value;
	}

	public boolean isUsedAsDefault() {
		return usedAsDefault;
	}
}
