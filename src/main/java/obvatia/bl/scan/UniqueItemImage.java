/*
 * Ties a UniqueItemLink, an Image and a Scan together in one persisted record.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.Image;

public class UniqueItemImage extends PersistentObject {

	private Image image;
	private Scan scan;
	private UniqueItemLink uniqueItemLink;

	public UniqueItemImage() {
		super();
	}

	public UniqueItemImage(final long id) {
		super(id);
	}

	/**
	 * This constructor calls no super(id), so the record gets whatever id PersistentObject's
	 * no-argument constructor gives; any argument may be null and is stored as is.
	 */
	public UniqueItemImage(final UniqueItemLink uniqueItemLink, final Image image, final Scan scan) {
		this.uniqueItemLink = uniqueItemLink;
		this.image = image;
		this.scan = scan;
	}

	public Image getImage() {
		return image;
	}

	public void setImage(final Image image) {
		this.image = image;
	}

	public Scan getScan() {
		return scan;
	}

	public void setScan(final Scan scan) {
		this.scan = scan;
	}

	public UniqueItemLink getUniqueItemLink() {
		return uniqueItemLink;
	}

	public void setUniqueItemLink(final UniqueItemLink uniqueItemLink) {
		this.uniqueItemLink = uniqueItemLink;
	}
}
