/*
 * Checks the property serializers, which turn property values into bytes and back. The password
 * serializer uses UTF-8, and the certificate and chain serializers round-trip X509 certificates.
 * CipherSerializer encrypts the output of a nested serializer under a key taken from its
 * configuration map. Two encodings of one value differ, altered bytes are refused, and bytes
 * encrypted with Triple DES in ECB mode are still read. BeanInfoContainer maps names to BeanInfo
 * objects made from a class name or a class.
 */
package com.garnetor.security.pstore;

import static org.junit.jupiter.api.Assertions.*;

import java.beans.SimpleBeanInfo;
import java.security.cert.X509Certificate;
import java.util.*;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import org.garnetor.security.pstore.PropertySerializer;
import org.garnetor.security.util.RuntimeWrappedException;
import org.junit.jupiter.api.Test;

class SerializersTest {

  @Test
  void passwordAndCertificatesRoundTrip() throws Exception {
    PropertySerializer pw = new PasswordPropertySerializer();
    // Non-ASCII characters show that the bytes are UTF-8 and not the platform charset.
    assertArrayEquals("pässwörd".getBytes("UTF-8"), pw.encode("pässwörd"));
    assertEquals("pässwörd", pw.decode(pw.encode("pässwörd")));
    X509Certificate[] chain = TestKeys.chain();
    PropertySerializer cert = new X509certPropertySerializer();
    assertEquals(chain[0], cert.decode(cert.encode(chain[0])));
    PropertySerializer chains = new X509certchainPropertySerializer();
    // The chain is given as an Object[] and comes back with the same certificates in the same
    // order.
    assertArrayEquals(chain, (Object[]) chains.decode(chains.encode(new Object[] {chain[0], chain[1]})));
  }

  @Test
  void cipherSerializerEncryptsTheNestedEncoding() throws Exception {
    Map props = new HashMap();
    props.put(CipherSerializer.KEY_FOR_Nested_Serializer, new PasswordPropertySerializer());
    // A nested serializer alone is not enough; the constructor also needs the key.
    assertThrows(RuntimeWrappedException.class, () -> new CipherSerializer(props));
    props.put(CipherSerializer.KEY_FOR_DESede_Key, new byte[16]);
    // A 16-byte key is refused, while the 24-byte key below is accepted.
    assertThrows(RuntimeWrappedException.class, () -> new CipherSerializer(props));
    props.put(CipherSerializer.KEY_FOR_DESede_Key, "0123456789abcdefghijklmn".getBytes());
    CipherSerializer cs = new CipherSerializer(props);
    byte[] enc = cs.encode("secret");
    assertFalse(Arrays.equals("secret".getBytes(), enc));
    assertEquals("secret", cs.decode(enc));
    // Five bytes are not a valid encrypted value, so decoding fails with the wrapped exception.
    assertThrows(RuntimeWrappedException.class, () -> cs.decode(new byte[5]));
    // equal values encrypt differently, a changed byte is refused; values in the Triple DES (ECB) form still read
    byte[] enc2 = cs.encode("a secret value!");
    assertFalse(Arrays.equals(enc2, cs.encode("a secret value!")));
    enc2[0] ^= 1;
    assertThrows(RuntimeWrappedException.class, () -> cs.decode(enc2));
    Cipher des = Cipher.getInstance("DESede/ECB/PKCS5Padding");
    des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("0123456789abcdefghijklmn".getBytes(), "DESede"));
    // A value encrypted directly with the same key as DESede/ECB/PKCS5Padding decodes to its plain
    // text.
    assertEquals("stored", cs.decode(des.doFinal("stored".getBytes())));
  }

  @Test
  void beanInfoContainerInstantiatesBeanInfos() {
    BeanInfoContainer c = BeanInfoContainer.getInstance();
    assertTrue(c.addBeanInfo("simple", "java.beans.SimpleBeanInfo"));
    assertTrue(c.getBeanInfo("simple") instanceof SimpleBeanInfo);
    // An unknown class name makes addBeanInfo return false instead of throwing.
    assertFalse(c.addBeanInfo("missing", "no.such.Info"));
    assertTrue(c.addBeanInfo("string", String.class));
    // A class that is not a BeanInfo is accepted by addBeanInfo, yet getBeanInfo then returns
    // null.
    assertNull(c.getBeanInfo("string"));
  }
}
