/*
 * Holds an image purpose as a persistent object with no fields of its own. ConversionSettings maps
 * some purpose ids to compression settings, and findById is how the settings for a purpose id are
 * looked up.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

import java.util.Arrays;
import java.util.Optional;

public class ImagePurpose extends PersistentObject {



	public ImagePurpose() {
		super();
	}

	public ImagePurpose(final long id) {
		super(id);
	}

	/**
	 * How the images of a purpose (IMAGEPURPOSE_ID) are compressed: the resize method of
	 * ABSImageUtils, the largest width and height and the image format. Purposes without settings
	 * are not compressed.
	 */
	public enum ConversionSettings {
		/**
		 * Only the ids 1 and 2 have settings; any other purpose id gets an empty Optional from
		 * findById.
		 */
		THUMBNAIL(1, 0, 200, 200, "jpg"),
		PREVIEW(2, 0, 1024, 1024, "jpg");

		private final long id;
		private final int method;
		private final int maxWidth;
		private final int maxHeight;
		private final String format;

		ConversionSettings(long id, int method, int maxWidth, int maxHeight, String format) {
			this.id = id;
			this.method = method;
			this.maxWidth = maxWidth;
			this.maxHeight = maxHeight;
			this.format = format;
		}

		/**
		 * Scans values() in declaration order and returns the first entry whose id matches; with
		 * unique ids there is at most one.
		 */
		public static Optional<ConversionSettings> findById(long imagePurposeID) {
			return Arrays.stream(values()).filter(s -> s.id == imagePurposeID).findFirst();
		}

		public long getId() {
			return id;
		}

		public int getMethod() {
			return method;
		}

		public int getMaxWidth() {
			return maxWidth;
		}

		public int getMaxHeight() {
			return maxHeight;
		}

		public String getFormat() {
			return format;
		}
	}
}
