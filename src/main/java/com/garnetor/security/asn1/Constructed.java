package com.garnetor.security.asn1;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Iterator;
import java.util.Vector;

/**
 * An ASN.1 element in the constructed form: its contents are the
 * encodings of its components.
 */
public class Constructed extends Asn1 {
    /** The components, <code>Asn1</code> objects in the order of their encoding. */
    protected Vector components = new Vector();

    /**
     * Appends a component.
     */
    public void addComponent(Asn1 comp) {
        components.add(comp);
    }

    protected boolean isConstructed() {
        return true;
    }

    protected byte[] getContents() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Iterator it = components.iterator(); it.hasNext();) {
            byte[] enc = ((Asn1) it.next()).encode();
            out.write(enc, 0, enc.length);
        }
        return out.toByteArray();
    }

    protected void setContents(byte[] contents) throws Asn1Exception {
        ByteArrayInputStream in = new ByteArrayInputStream(contents);
        components.clear();
        while (in.available() > 0) {
            components.add(Asn1.decode(in));
        }
    }
}
