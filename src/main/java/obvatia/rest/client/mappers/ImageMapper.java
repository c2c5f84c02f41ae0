/*
 * Converts between Image and ImageResource. On the way to the resource it turns the raw image
 * bytes into Base64 text and the capture timestamp into a numeric UTC value, and it reverses both
 * on the way back.
 */
package obvatia.rest.client.mappers;

import obvatia.bl.garment.Image;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.ImageResource;
import obvatia.util.ABSDateUtilsJavaScript;

import java.util.Base64;
import java.util.TimeZone;

import org.springframework.stereotype.Service;

@Service
public class ImageMapper implements GenericMapper<ImageResource, Image>
{
	@Override
	public void updateResourceFromPO(ImageResource imageResource, Image image) throws ServerArchipelException
	{
		imageResource.setImageType(image.getImageType());
		imageResource.setCode(image.getCode());
		imageResource.setImageName(image.getImageName());
		// Missing image data leaves the encoded field unset rather than filling it with encoded
		// empty content.
		if (image.getImageData() != null)
			imageResource.setEncodedImageData(Base64.getEncoder().encodeToString(image.getImageData()));
		imageResource.setFreeText(image.getFreeText());
		// The server's default time-zone ID is passed to the conversion together with the capture
		// timestamp.
		imageResource.setCaptureTimestamp(ABSDateUtilsJavaScript.fromTimestampToLongUTC(image.getCaptureTimestamp(), TimeZone.getDefault().getID()));

		imageResource.setSystemUserID(image.getSystemUserID());
		imageResource.setTimestamp(image.getTimestamp());
	}

	@Override
	public void updatePOFromResource(Image image, ImageResource imageResource) throws ServerArchipelException
	{
		image.setImageType(imageResource.getImageType());
		image.setCode(imageResource.getCode());
		image.setImageName(imageResource.getImageName());
		// Decoding malformed Base64 throws IllegalArgumentException, which getPOFromResource
		// catches and wraps in ServerArchipelException.
		if (imageResource.getEncodedImageData() != null)
			image.setImage(Base64.getDecoder().decode(imageResource.getEncodedImageData()));
		image.setFreeText(imageResource.getFreeText());
		image.setCaptureTimestamp(ABSDateUtilsJavaScript.fromLongUTCToTimestamp(imageResource.getCaptureTimestamp()));

		image.setSystemUserID(imageResource.getSystemUserID());
		image.setTimestamp(imageResource.getTimestamp());
	}
}
