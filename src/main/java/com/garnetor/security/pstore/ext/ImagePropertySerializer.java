package com.garnetor.security.pstore.ext;

import org.garnetor.security.pstore.PropertySerializer;
import org.garnetor.security.util.RuntimeWrappedException;

/**
 * ImagePropertySerializer. convenience class used to serialize images
 * inside a PKey store.
 */
public class ImagePropertySerializer implements PropertySerializer {
    
    /**
     * Takes an ImageProperty and returns its image data.
     * @param prop An ImageProperty.
     * @return The image data of the input.
     */
    public byte[] encode(Object prop) {
        // A non-ImageProperty argument fails the cast, and that failure is rethrown wrapped like
        // any other.
        try {
            return ((ImageProperty)prop).getImage();
        } catch (Exception e) {
            throw new RuntimeWrappedException("ImageProperty is required",e);
        }
    }
    
    /**
     * Takes an encoded Image and creates a Property based on the byte array input.
     * @param prop A byte array.
     * @return An ImageProperty based on the input.
     */
    public Object decode(byte[] prop) {
        try {
            // Any failure from the ImageProperty constructor is rethrown wrapped, so callers see
            // one exception type.
            return new ImageProperty(prop);
        } catch (Exception e) {
            throw new RuntimeWrappedException("ImageProperty is required",e); 
        }
    }
    
    /**
     * Get the expected Class of objects to encode().
     * @return A Class for this Serializer.
     */
    public Class getAcceptingClass() {
        return ImageProperty.class;
    }
    
    /**
     * Get a Description of the type of Property that this serializer will create
     * via decode().
     * @return A Description of the type of property.
     */
    public String getPropertyDescription() {
        return "Image";
    }
    
    /**
     * This method returns a String indicating the type of object that
     * this Serializer creates in decode().
     * @return The MIME type "image/jpg"
     */
    public String getType() {
        // Fixed label; the image bytes are not checked against it.
        return "image/jpg";
    }

}
