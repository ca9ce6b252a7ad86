/*
 * Checks that CertUtil accepts a certificate chain only when each certificate is signed by the
 * next and the last one is held in the key store of the shared PStore. Storing the CA makes the
 * two-certificate chain pass; storing the whole chain makes the leaf pass on its own too. The
 * finally block deletes both aliases so the shared store is left as found.
 */
package com.garnetor.security.util;

import static org.junit.jupiter.api.Assertions.*;

import com.garnetor.security.pstore.*;
import java.security.cert.X509Certificate;
import org.garnetor.security.pstore.KeyStore;
import org.garnetor.security.pstore.PStore;
import org.junit.jupiter.api.Test;

class CertUtilTest {

  @Test
  void trustsChainsEndingInAStoredCertificate() throws Exception {
    X509Certificate[] chain = TestKeys.chain();
    X509Certificate alice = chain[0], ca = chain[1];
    PStore store = PStore.getInstance("pw");
    // getInstance returns the same object even for a null password, so the store is shared beyond
    // this test.
    assertSame(store, PStore.getInstance(null));
    assertTrue(store.getUserStore() instanceof UserStoreImpl);
    KeyStore ks = store.getKeyStore();
    assertTrue(ks instanceof KeyStoreImpl);
    try {
      assertFalse(CertUtil.IsCertChainTrusted(chain));
      CertUtil.StoreX509Certificate(ca);
      // The CA entry is kept under its subject name as alias.
      assertTrue(ks.containsAlias("CN=CA"));
      assertTrue(CertUtil.IsCertChainTrusted(chain));
      assertTrue(CertUtil.IsCertTrusted(ca));
      assertFalse(CertUtil.IsCertTrusted(alice));
      // each certificate must be signed by the next one
      assertFalse(CertUtil.IsCertChainTrusted(new X509Certificate[] {ca, alice}));
      assertFalse(CertUtil.IsCertChainTrusted(new X509Certificate[] {alice, alice}));

      CertUtil.StoreCertificateChain(chain);
      assertTrue(CertUtil.IsCertTrusted(alice));
      // an entry of a certificate that is not self-signed is not overwritten
      CertUtil.StoreX509Certificate(alice);
      // The alias still holds the two-certificate chain written by StoreCertificateChain.
      assertEquals(2, ks.getCertificateChain("CN=alice").length);

      // compareCert matches a separately loaded copy of the CA, and a null first argument gives
      // false rather than an exception.
      assertTrue(CertUtilBase.compareCert(ca, TestKeys.chain()[1]));
      assertFalse(CertUtilBase.compareCert(ca, alice));
      assertFalse(CertUtilBase.compareCert(null, alice));
    } finally {
      if (ks.containsAlias("CN=CA")) ks.deleteEntry("CN=CA");
      if (ks.containsAlias("CN=alice")) ks.deleteEntry("CN=alice");
    }
  }
}
