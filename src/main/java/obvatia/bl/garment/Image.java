/*
 * Holds one image as a persistent object: the capture time, a code, free text, two byte arrays, a
 * file name and an int image type, with plain getters and setters.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import java.sql.Timestamp;

public class Image extends PersistentObject {

	/**
	 * A java.sql.Timestamp, which keeps fractions of a second below milliseconds.
	 */
	private Timestamp captureTimestamp;
	private String code;
	private String freeText;
	/**
	 * Both byte arrays are stored and returned by reference, so a caller that changes the array
	 * afterwards also changes this object.
	 */
	private byte[] image;
	private byte[] imageData;
	private String imageName;
	/**
	 * A raw int code with no check here; it stays 0 until it is set.
	 */
	private int imageType;

	public Image() {
		super();
	}

	public Image(final long id) {
		super(id);
	}

	public Timestamp getCaptureTimestamp() {
		return captureTimestamp;
	}

	public void setCaptureTimestamp(final Timestamp captureTimestamp) {
		this.captureTimestamp = captureTimestamp;
	}

	public String getCode() {
		return code;
	}

	public void setCode(final String code) {
		this.code = code;
	}

	public String getFreeText() {
		return freeText;
	}

	public void setFreeText(final String freeText) {
		this.freeText = freeText;
	}

	public byte[] getImage() {
		return image;
	}

	public void setImage(final byte[] image) {
		this.image = image;
	}

	public byte[] getImageData() {
		return imageData;
	}

	public void setImageData(final byte[] imageData) {
		this.imageData = imageData;
	}

	public String getImageName() {
		return imageName;
	}

	public void setImageName(final String imageName) {
		this.imageName = imageName;
	}

	public int getImageType() {
		return imageType;
	}

	public void setImageType(final int imageType) {
		this.imageType = imageType;
	}
}
