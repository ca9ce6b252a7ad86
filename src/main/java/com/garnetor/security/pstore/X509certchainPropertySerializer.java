/*
 * Stores a certificate chain property as the encoded bytes of each certificate written one after
 * another, in array order, and rebuilds the array by parsing certificates until the bytes run out.
 * The store registers it under the "X509CertificateChain" key. Encode accepts either a typed
 * certificate array or a plain object array of certificates. Decode always returns a typed array
 * sized exactly to the number of certificates read. Any failure in either direction is rethrown as
 * a wrapped exception with the original cause attached.
 */
package com.garnetor.security.pstore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.garnetor.security.pstore.PropertySerializer;
import org.garnetor.security.util.RuntimeWrappedException;

/**
 * This is the  <tt>X509CertChain</tt> <code>PropertySerializer</code>.
 * @see org.garnetor.security.pstore.PropertySerializer X509CertChain description
 */
public class X509certchainPropertySerializer
    implements
        PropertySerializer
{

   /**
     * Encodes <tt>X509CertChain</tt> - transforms it into byte[].
     *
     * @see org.garnetor.security.pstore.PropertySerializer#encode(Object)
     */
    public byte[] encode(Object property)
    {
        X509Certificate[] toSerialize;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        try
        {
            // A plain Object[] is copied into a typed array; for example, an Object[] holding two
            // certificates becomes an X509Certificate[2]. A non-certificate element or a non-array
            // property fails a cast, and that failure is wrapped below.
            if(!(property instanceof X509Certificate[]))
            {
                toSerialize = new X509Certificate[((Object[]) property).length];

                for(int i = 0; i < toSerialize.length; i++)
                {
                    toSerialize[i] = (X509Certificate) ((Object[]) property)[i];
                }
            }
            else
            {
                toSerialize = (X509Certificate[]) property;
            }

            X509Certificate cert;

            // No count or separator is written between certificates, so decode depends on the
            // parser finding where each encoded certificate ends.
            for(int i = 0; i < toSerialize.length; i++)
            {
                cert = toSerialize[i];
                bos.write(cert.getEncoded());
            }

            bos.close();

            return bos.toByteArray();
        }
        catch(Exception e)
        {
            // Catching Exception covers cast errors as well as encoding errors.
            throw new RuntimeWrappedException("Exception during encoding of certificate chain", e);
        }
    }


    /**
     * Decodes X509CertChain - transforms byte[] into X509CertChain instance (an array of X509Certificate).
     *
     * @see org.garnetor.security.pstore.PropertySerializer#decode(byte[])
     */
    public Object decode(byte[] encoded)
    {
        try
        {
        	CertificateFactory cf = CertificateFactory.getInstance("X.509");
            ByteArrayInputStream bais = new ByteArrayInputStream(encoded);
            // Capacity starts at 1 and doubles whenever it is full, so three certificates grow the
            // array from 1 to 2 to 4 slots.
            X509Certificate[] toReturn = new X509Certificate[1];
            int certs = 0;

            // Bytes left over that do not parse as a certificate make generateCertificate throw,
            // and that error is wrapped below.
            while(bais.available() > 0)
            {
                X509Certificate cert;
                cert = (X509Certificate) cf.generateCertificate(bais);

                if(toReturn.length == certs)
                {
                    X509Certificate[] newToReturn = new X509Certificate[certs * 2];
                    System.arraycopy(toReturn, 0, newToReturn, 0, certs);
                    toReturn = newToReturn;
                }

                toReturn[certs] = cert;
                certs++;
            }

            bais.close();

            // The spare slots are trimmed away; with three certificates the 4-slot array becomes
            // 3, and empty input turns the initial single slot into an empty array.
            if(toReturn.length != certs)
            {
                X509Certificate[] newToReturn = new X509Certificate[certs];
                System.arraycopy(toReturn, 0, newToReturn, 0, certs);
                toReturn = newToReturn;
            }

            return toReturn;
        }
        catch(Exception e)
        {
            throw new RuntimeWrappedException("Exception during decoding of certificate chain", e);
        }
    }


    /**
     * @see org.garnetor.security.pstore.PropertySerializer#getPropertyDescription()
     */
    public String getPropertyDescription()
    {
        return "X509 Certificate chain";
    }


    /**
     * @see org.garnetor.security.pstore.PropertySerializer#getAcceptingClass()
     */
    public Class getAcceptingClass()
    {
        // Only the typed array class is reported here, even though encode also accepts a plain
        // object array.
        return X509Certificate[].class;
    }


    /**
     * @see org.garnetor.security.pstore.PropertySerializer#getType()
     */
    public String getType()
    {
        return "application/x-x509-ca-cert";
    }

}
