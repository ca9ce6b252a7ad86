package com.garnetor.security.pstore;

import com.garnetor.security.util.CertUtilBase;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Map;

import org.garnetor.security.pstore.UserStore;
import org.garnetor.security.pstore.UserStoreException;

/**
 * Helper class for different checking done with UserStore
 */
public class UserStoreHelper {


    /**
     * Checks if the X509Certificate (or one of the certificate chain) stored for the user
     * matches the one that has to be checked
     * @param userdb The UserStore to look in
     * @param userId The userId/servername of UserStoreEntry
     * @param cert The certifcate that has to be checked
     */
    public static boolean hasUser(UserStore userdb, String userId, Certificate cert)
    {
        if(cert == null)
            return false;

        Map properties = null;
        try {
            properties = userdb.getUserProperties(userId);			
        }catch (UserStoreException ue)
            {
                return false;
            }

        if(properties == null)
            return false;

        X509Certificate crt = (X509Certificate)properties.get("X509Certificate");
        if(crt != null)
		{
		    if(compareCert(crt,cert) )
                return true;
	    }
		
        X509Certificate certs[] = (X509Certificate[]) properties.get( "X509CertificateChain");
        if(certs == null)
            return false;

        for(int j = 0; j < certs.length; j++)
		{
		    if(compareCert(certs[j],cert))
                return true;
        }
        return false;
    }

    /**
     * Compares the certficates.
     * @param cert1 The one certificate that has to be compared
     * @param cert2 The other certificate that has to be compared
     */
    public static boolean compareCert(Certificate cert1, Certificate cert2)
    {
        return CertUtilBase.compareCert(cert1,cert2);

    }
}
