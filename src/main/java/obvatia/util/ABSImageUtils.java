/*
 * Scales a stored picture down to fit the given limits and writes it again in the chosen format.
 * The result is a new Image with the same ID that holds only the new data. The picture is read
 * from getImageData, or from getImage when that is null, and the original Image is not changed.
 */
package obvatia.util;

import obvatia.bl.garment.Image;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/** Image helpers: resizing and re-encoding of stored images. */
public final class ABSImageUtils {

	/** Resize method that stretches the image to the maximum width and height; any other keeps its proportions within them. */
	public static final int METHOD_STRETCH = 1;

	private ABSImageUtils() {
	}

	/**
	 * A copy of the image whose data is the picture scaled down to fit within maxWidth x maxHeight
	 * (a limit of 0 or less: none; never enlarged) and encoded in the format (jpg, png ...).
	 */
	public static Image resizeAndCompressImage(Image image, int method, int maxWidth, int maxHeight, String format) throws IOException {
		byte[] data = image.getImageData() != null ? image.getImageData() : image.getImage();
		BufferedImage source = data == null ? null : ImageIO.read(new ByteArrayInputStream(data));
		if (source == null) {
			throw new IOException("Image " + image.getID() + " holds no readable picture");
		}
		int width = source.getWidth();
		int height = source.getHeight();
		// Each scale is at most 1, so a picture is never enlarged. A 4000x3000 picture with limits
		// of 800x800 gives scaleX 0.2 and scaleY 0.2667; proportional resizing takes 0.2 for both
		// and gives 800x600, while stretching gives 800x800.
		double scaleX = maxWidth > 0 ? Math.min(1d, (double) maxWidth / width) : 1d;
		double scaleY = maxHeight > 0 ? Math.min(1d, (double) maxHeight / height) : 1d;
		if (method != METHOD_STRETCH) {
			scaleX = scaleY = Math.min(scaleX, scaleY);
		}
		// Each side is at least 1 pixel, so a tiny scale on a thin picture still gives a valid
		// image.
		int newWidth = Math.max(1, (int) Math.round(width * scaleX));
		int newHeight = Math.max(1, (int) Math.round(height * scaleY));
		String imageFormat = format == null || format.isBlank() ? "jpg" : format.toLowerCase();
		// JPEG holds no alpha channel, so transparency is kept only for other formats, and only
		// when the source has it.
		boolean alpha = !imageFormat.equals("jpg") && !imageFormat.equals("jpeg") && source.getColorModel().hasAlpha();
		BufferedImage target = new BufferedImage(newWidth, newHeight, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		Graphics2D g = target.createGraphics();
		try {
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(source, 0, 0, newWidth, newHeight, null);
		} finally {
			g.dispose();
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// ImageIO.write returns false when it has no writer for the format name, for example an
		// unknown name.
		if (!ImageIO.write(target, imageFormat, out)) {
			throw new IOException("No image writer for format " + imageFormat);
		}
		Image result = new Image(image.getID());
		result.setImageData(out.toByteArray());
		return result;
	}
}
