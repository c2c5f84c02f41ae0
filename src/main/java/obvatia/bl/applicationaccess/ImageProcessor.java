/*
 * Keeps a compressed copy of each image for an image purpose in a few steps.
 * createEmptyCompressedImages first writes one placeholder record per image, and compressImages
 * then fills each in its own committed transaction. deleteOldEmptyCompressedImages removes old
 * placeholders that are still empty. Errors are logged and not rethrown, so one failing image does
 * not stop the rest.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.MethodObject;
import obvatia.bl.garment.CompressedImage;
import obvatia.bl.garment.Image;
import obvatia.bl.garment.ImagePurpose;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.garment.PDCompressedImage;
import obvatia.dal.garment.PDImage;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSImageUtils;

import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class ImageProcessor implements MethodObject {
  protected final Logger logger = LogManager.getLogger();

  private PDImage pdImage;
  private PDCompressedImage pdCompressedImage;

  @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
  public void deleteOldEmptyCompressedImages() {
    // Stays 0 when the delete throws, so a failure logs only the error and no count.
    int numberOfOldEmptyCompressedImagesDeleted = 0;

    try {
      numberOfOldEmptyCompressedImagesDeleted = pdCompressedImage.deleteOldEmptyCompressedImages();
    } catch (ServerArchipelException ex) {
      ExceptionHandlerServer.handleWithLogOnly(ex, "An exception occurred while trying to delete old empty compressed images: " + ex + "(" + ex.getMessage() + ")");
    }

    if (numberOfOldEmptyCompressedImagesDeleted > 0) {
      logger.debug("Deleted {} old empty compressed images", numberOfOldEmptyCompressedImagesDeleted);
    }
  }

  @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
  public void createEmptyCompressedImages(List<CompressedImage> imagesToCompress) {
    // All placeholders are created inside one committed transaction, and a failed create is logged
    // while the loop moves on to the next image.
    imagesToCompress.stream().forEach(this::createEmptyCompressedImage);
  }

  private void createEmptyCompressedImage(CompressedImage compressedImage) {
    try {
      pdCompressedImage.create(compressedImage);
    } catch (ServerArchipelException ex) {
      ExceptionHandlerServer.handleWithLogOnly(ex, "Failed to create COMPRESSEDIMAGE record for image with ID: " + compressedImage.getImageID() + " and imagePurposeID: " + compressedImage.getImagePurposeID() + ": " + ex.getMessage());
    }
  }

  @SuppressWarnings ("unchecked")
  public void compressImages(List<CompressedImage> imagesToCompress) {
    // Each call is routed through runThroughProxy so that the transaction annotation on
    // compressImage can take effect, giving every image its own transaction instead of one shared
    // call on this.
    imagesToCompress.stream().forEach(imageToCompress -> runThroughProxy(this).compressImage(imageToCompress));
  }

  @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
  public void compressImage(CompressedImage compressedImage) {
    try {
      logger.debug("Starting compression for imageID {} with imagePurposeID {}", compressedImage.getImageID(), compressedImage.getImagePurposeID());

      Optional<ImagePurpose.ConversionSettings> conversionSettingsOptional = ImagePurpose.ConversionSettings.findById(compressedImage.getImagePurposeID());

      // Without conversion settings for the purpose, nothing is stored and the placeholder stays
      // empty.
      if (!conversionSettingsOptional.isPresent()) {
        logger.debug("No conversion settings found for ImagePurpose with ID: {}", compressedImage.getImagePurposeID());
        return;
      }

      // Loads the stored record's details into the object before its image data is replaced and
      // stored back.
      pdCompressedImage.loadInfo(compressedImage);

      Image image = new Image(compressedImage.getImageID());
      pdImage.load(image);

      ImagePurpose.ConversionSettings conversionSettings = conversionSettingsOptional.get();
      // The original image is resized to fit the purpose's maximum width and height by its method
      // and re-encoded in its format, and only the resulting bytes are kept.
      compressedImage.setImage(ABSImageUtils.resizeAndCompressImage(image, conversionSettings.getMethod(), conversionSettings.getMaxWidth(), conversionSettings.getMaxHeight(), conversionSettings.getFormat()).getImageData());

      pdCompressedImage.store(compressedImage);

      logger.debug("Completed compressing imageID {} with imagePurpose ID {}", compressedImage.getImageID(), compressedImage.getImagePurposeID());
    } catch (Exception ex) {
      logger.error("Failed compressing imageID {} with imagePurpose ID {} with error {}", compressedImage.getImageID(), compressedImage.getImagePurposeID(), ex);
      ExceptionHandlerServer.handleWithLogOnly(ex, "An exception has occurred: " + ex + "(" + ex.getMessage() + ")");
    }
  }
}
