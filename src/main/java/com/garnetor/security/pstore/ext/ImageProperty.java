package com.garnetor.security.pstore.ext;

/**
 * An image kept as a user property, in its encoded form (e.g. JPEG).
 */
public class ImageProperty {
    private byte[] image;

    /**
     * Creates the property from the image data.
     * @param image The encoded image.
     */
    public ImageProperty(byte[] image) {
        this.image = image;
    }

    /**
     * @return The encoded image.
     */
    public byte[] getImage() {
        return image;
    }
}
