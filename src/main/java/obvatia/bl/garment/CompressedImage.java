/*
 * A persistent image stored as raw bytes, together with the IDs of an image and of its purpose.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class CompressedImage extends PersistentObject {

	/**
	 * The setter stores the array reference it is given, and the getter returns that same
	 * reference, so changes made by a caller show through.
	 */
	private byte[] image;
	private long imageID;
	private long imagePurposeID;

	public CompressedImage() {
		super();
	}

	public CompressedImage(final long id) {
		super(id);
	}

	public byte[] getImage() {
		return image;
	}

	public void setImage(final byte[] image) {
		this.image = image;
	}

	public long getImageID() {
		return imageID;
	}

	public void setImageID(final long imageID) {
		this.imageID = imageID;
	}

	public long getImagePurposeID() {
		return imagePurposeID;
	}

	public void setImagePurposeID(final long imagePurposeID) {
		this.imagePurposeID = imagePurposeID;
	}
}
