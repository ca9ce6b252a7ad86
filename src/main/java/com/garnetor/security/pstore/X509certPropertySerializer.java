/*
 * Turns a single X.509 certificate property into its encoded bytes and back, for the store that
 * registers it under the "X509Certificate" key. The encode and decode methods are inverses, and
 * the remaining methods only describe the property.
 */
package com.garnetor.security.pstore;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.garnetor.security.pstore.PropertySerializer;
import org.garnetor.security.util.RuntimeWrappedException;

/**
 * This is the <tt>X509Certificate</tt> <code>PropertySerializer</code>.
 * @see org.garnetor.security.pstore.PropertySerializer X509Certificate description
 */
public class X509certPropertySerializer
    implements
        PropertySerializer
{

    /**
     * Encodes X509Certificates - transforms it into byte[].
     *
     * @see org.garnetor.security.pstore.PropertySerializer#encode(Object)
     */
    public byte[] encode(Object property)
    {
        // A null property passes the cast and then fails with a NullPointerException, and a
        // non-certificate value fails the cast; neither is caught here.
        try
        {
            return((X509Certificate) property).getEncoded();
        }
        catch(CertificateEncodingException e)
        {
            // The checked encoding failure is wrapped with its cause kept, so the method declares
            // no checked exception.
            throw new RuntimeWrappedException("encoding exception", e);
        }
    }


    /**
     * Decodes X509Certificates - transforms byte[] into X509Certificate instance.
     *
     * @see org.garnetor.security.pstore.PropertySerializer#decode(byte[])
     */
    public Object decode(byte[] encoded)
    {
        try
        {
            // A new factory is obtained on every call, and only the first certificate in the bytes
            // is read.
            CertificateFactory certFactory = CertificateFactory.getInstance("X509");
            return certFactory.generateCertificate(new ByteArrayInputStream(encoded));
        }
        catch(CertificateException e)
        {
            throw new RuntimeWrappedException("certificate exception", e);
        }
    }


    /**
     * @see org.garnetor.security.pstore.PropertySerializer#getPropertyDescription()
     */
    public String getPropertyDescription()
    {
        return "X509 Certificate";
    }


    /**
     * @see org.garnetor.security.pstore.PropertySerializer#getAcceptingClass()
     */
    public Class getAcceptingClass()
    {
        return X509Certificate.class;
    }


    /**
     * @see org.garnetor.security.pstore.PropertySerializer#getType()
     */
    public String getType()
    {
        // The chain serializer returns the same type string, so the type alone does not tell the
        // two properties apart.
        return "application/x-x509-ca-cert";
    }

}
