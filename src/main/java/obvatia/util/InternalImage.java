/*
 * Wraps the image bytes as given: the constructor, setter and getter pass the same array, so
 * changes to it show through.
 */
package obvatia.util;

import java.io.Serializable;

/** An image (the bytes of a PNG, JPEG ...) held in a record, such as an employee's photo or a plant's logo. */
public class InternalImage implements Serializable {

	private static final long serialVersionUID = 1L;
	private byte[] image;

	public InternalImage() {
	}

	public InternalImage(byte[] image) {
		this.image = image;
	}

	public void setImage(byte[] image) {
		this.image = image;
	}

	public byte[] getInternalImageData() {
		return image;
	}

	public int getInternalImageSize() {
		// Gives 0 when no bytes are set.
		return image == null ? 0 : image.length;
	}
}
