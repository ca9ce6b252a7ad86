/*
 * Authenticates a principal from a security name and password bytes and reports the outcome as an
 * AuthResult, with result code 0 for success and 1 for error. authenticate decodes the bytes as
 * the password and builds a WaspCallbackHandler from it, the config id and the PStore's key and
 * user stores. That handler and the configured mechanism and login context name go into a
 * CredentialsImpl, whose authentication status decides the result. continueAuthentication does no
 * second step of a login.
 */
package com.garnetor.security.client;

import com.garnetor.debug.Category;
import com.garnetor.security.CredentialsImpl;
import com.garnetor.security.jaas.WaspCallbackHandler;

import java.io.UnsupportedEncodingException;

import org.garnetor.security.AuthResult;
import org.garnetor.security.Config;
import org.garnetor.security.Credentials;
import org.garnetor.security.PrincipalAuthenticator;
import org.garnetor.security.pstore.BadPasswordException;
import org.garnetor.security.pstore.PStore;
import org.garnetor.security.util.RuntimeWrappedException;

public class PrincipalAuthenticatorImpl implements PrincipalAuthenticator {

  private Category dbg = Category.getCategory(PrincipalAuthenticatorImpl.class.getName());
  private String authMech        = "SPKM";             // default is SPKM.  Can be set by client.
  private String loginContextName = "Credentials";      // default is "Credentials". Can be set by client.

  public PrincipalAuthenticatorImpl() {
  }

  /**
   * Replaces both defaults. The values are stored as given, so a null here is passed on to every
   * CredentialsImpl this instance builds.
   */
  public PrincipalAuthenticatorImpl(
    String authMech,
    String loginContextName
  ) {
    this.authMech = authMech;
    this.loginContextName = loginContextName;
  }

  // ////////////////////////////////////////////////////////
  // PrincipalAuthenticator methods
  // ////////////////////////////////////////////////////////
  public AuthResult authenticate(
    String securityName,
    byte[] authData
  ) {
    try {
      String configId = Config.getId();
      AuthResult retval = new AuthResult();

      // A missing authData is refused at once with code 1, and no store or credentials are
      // touched.
      if (authData == null) {
        dbg.error("Interactive logons not yet supported.");

        retval.resultCode = 1; // error
        retval.errorReason =
          new RuntimeWrappedException(
            "PrincipalAuthenticatorImpl cannot authenticate" +
            "user " + securityName + " with null authData.");
      } else {
        try {
          PStore pstore = PStore.getInstance("");
          // The authData bytes are decoded as UTF-8 into the password text. This is the step whose
          // UnsupportedEncodingException the outer try handles.
          WaspCallbackHandler wch =
          new WaspCallbackHandler(
            securityName,
            new String(authData, "UTF-8"),
            configId,
            pstore.getKeyStore(),
            pstore.getUserStore()
          );

          CredentialsImpl creds = new CredentialsImpl(
            securityName,
            authMech,
            loginContextName,
            wch);
          // A non-zero status yields code 1, and errorReason is left unset here. Only a status of
          // 0 attaches the credentials to the result.
          if (creds.getAuthenticationStatus() != 0) {
            retval.resultCode = 1; // error
          } else {
 	    retval.creds = creds;
            retval.resultCode = 0; // success
          }
        } catch (RuntimeWrappedException re) {
          retval.resultCode = 1;// error
          retval.errorReason = re;
        } catch (RuntimeException re) {
          retval.resultCode = 1;// error
          retval.errorReason =
          new RuntimeWrappedException(
            "cannot authenticate", re);
        } catch (BadPasswordException bpe) {
          retval.resultCode = 1;// error
          retval.errorReason =
          new RuntimeWrappedException(
            "cannot authenticate", bpe);
        }
      }
      return retval;
    } catch (UnsupportedEncodingException uee) {
      // Every Java platform must support UTF-8. This method declares no checked exceptions, so the
      // exception is rethrown wrapped.
      throw new RuntimeWrappedException(uee);
    }
  }

  public AuthResult continueAuthentication(
    byte[] responseData,
    Credentials creds
  ) {
    // not implemented, always reports an error
    AuthResult retval = new AuthResult();
    retval.resultCode = 1;
    retval.errorReason =
      new RuntimeWrappedException(
        "continueAuthentication action not performed."
      );
    return retval;
  }
}
