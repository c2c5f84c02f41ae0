/*
 * Carries one image as a PersistentResource over Image: a type code, a code string, a name, the
 * image content as an encoded string, free text and a capture timestamp.
 */
package obvatia.rest.client.entities;

import obvatia.bl.garment.Image;

public class ImageResource extends PersistentResource<Image> {
    /**
     * imageType is a plain int with no mapping here, so any value is accepted and zero is the
     * default.
     */
    private int imageType;
    /**
     * The image content is a String, not bytes. This class neither encodes nor decodes it, so
     * whatever string is set comes back unchanged.
     */
    private String code, imageName, encodedImageData, freeText;
    /**
     * A bare long defaulting to zero, with no time unit applied in this class.
     */
    private long captureTimestamp;

    public int getImageType() {
        return imageType;
    }

    public void setImageType(int imageType) {
        this.imageType = imageType;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public String getEncodedImageData() {
        return encodedImageData;
    }

    public void setEncodedImageData(String encodedImageData) {
        this.encodedImageData = encodedImageData;
    }

    public String getFreeText() {
        return freeText;
    }

    public void setFreeText(String freeText) {
        this.freeText = freeText;
    }

    public long getCaptureTimestamp() {
        return captureTimestamp;
    }

    public void setCaptureTimestamp(long captureTimestamp) {
        this.captureTimestamp = captureTimestamp;
    }

}
