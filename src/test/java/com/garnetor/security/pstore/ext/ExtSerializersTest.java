/*
 * Checks the extra serializers. PKCS8KeyPropertySerializer rebuilds a private key from its PKCS#8
 * bytes, choosing the algorithm from the key's OID, and fails with RuntimeWrappedException on an
 * OID it does not map, on a value that is not a key and on bytes that do not parse.
 * ImagePropertySerializer passes the image bytes through unchanged.
 */
package com.garnetor.security.pstore.ext;

import static org.junit.jupiter.api.Assertions.*;

import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import org.garnetor.security.util.RuntimeWrappedException;
import org.junit.jupiter.api.Test;

class ExtSerializersTest {

  @Test
  void pkcs8FindsTheAlgorithmFromTheKeysOid() throws Exception {
    PKCS8KeyPropertySerializer s = new PKCS8KeyPropertySerializer();
    String[] algs = {"RSA", "DSA", "EC"};
    for (int i = 0; i < algs.length; i++) {
      PrivateKey key = KeyPairGenerator.getInstance(algs[i]).generateKeyPair().getPrivate();
      PrivateKey back = (PrivateKey) s.decode(s.encode(key));
      // The algorithm name comes back as "RSA", "DSA" or "EC", and the encoding is unchanged.
      assertEquals(algs[i], back.getAlgorithm());
      assertArrayEquals(key.getEncoded(), back.getEncoded());
    }
    // an OID without a known algorithm, a non-key, bytes that are no PrivateKeyInfo
    byte[] ed = KeyPairGenerator.getInstance("Ed25519").generateKeyPair().getPrivate().getEncoded();
    // Ed25519 is a valid PKCS#8 key, but its OID is not one the serializer maps to an algorithm.
    assertThrows(RuntimeWrappedException.class, () -> s.decode(ed));
    assertThrows(RuntimeWrappedException.class, () -> s.encode("key"));
    assertThrows(RuntimeWrappedException.class, () -> s.decode(new byte[] {4, 2, 2, 1, 0}));
  }

  @Test
  void imagePropertyRoundTrip() {
    ImagePropertySerializer s = new ImagePropertySerializer();
    byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 1, 2};
    // The bytes are stored as given; their content is not checked.
    assertArrayEquals(jpeg, s.encode(new ImageProperty(jpeg)));
    assertArrayEquals(jpeg, ((ImageProperty) s.decode(jpeg)).getImage());
    assertThrows(RuntimeWrappedException.class, () -> s.encode("image"));
  }
}
