/*
 * Describes a washing process with a code, a color, a sort code and address, a type byte, a
 * duration and a batch card piece count. It also holds its list of alternative processes. Its
 * three-argument constructor fills both the inherited description collection and the plain
 * description from one DescriptionObject.
 */
package obvatia.bl.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObjectDesc;

import java.util.List;

/**
 * A washing process with its sort address and duration.
 */
public class WashingProcess extends PersistentObjectDesc {

	private String code;
	private String color;
	private String sortCode;
	private String sortAddress;
	/**
	 * A byte, so its values lie between -128 and 127.
	 */
	private byte type;
	private int duration;
	private int batchCardPieces;
	/**
	 * Null until set. The alternatives are WashingProcessAlternative rows, which each point to a
	 * washing process and to its alternative.
	 */
	private List<WashingProcessAlternative> allAlternativeWashingProcess;

	public WashingProcess() {
	}

	public WashingProcess(long id) {
		super(id);
	}

	public WashingProcess(long id, String code, DescriptionObject description) {
		super(id);
		this.code = code;
		// Runs before the null check, so a null description is still passed to addDescription.
		// Only setDescription is skipped.
		addDescription(description);
		if (description != null) {
			// Copies the text into the plain description as well, so after construction both the
			// added description and the plain one hold the same text.
			setDescription(description.getDescription());
		}
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getSortCode() {
		return sortCode;
	}

	public void setSortCode(String sortCode) {
		this.sortCode = sortCode;
	}

	public String getSortAddress() {
		return sortAddress;
	}

	public void setSortAddress(String sortAddress) {
		this.sortAddress = sortAddress;
	}

	public byte getType() {
		return type;
	}

	public void setType(byte type) {
		this.type = type;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public int getBatchCardPieces() {
		return batchCardPieces;
	}

	public void setBatchCardPieces(int batchCardPieces) {
		this.batchCardPieces = batchCardPieces;
	}

	public List<WashingProcessAlternative> getAllAlternativeWashingProcess() {
		return allAlternativeWashingProcess;
	}

	public void setAllAlternativeWashingProcess(List<WashingProcessAlternative> allAlternativeWashingProcess) {
		this.allAlternativeWashingProcess = allAlternativeWashingProcess;
	}
}
