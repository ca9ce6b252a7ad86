/*
 * Checks KeyStoreImpl. It keeps key entries, each a private key encrypted under its own password
 * with a stored salt plus a certificate chain, and certificate entries. Every add, edit and delete
 * is passed to the KeyStoreSource in the order it happens. The test opens keys with right and
 * wrong passwords and rebuilds an entry from its raw encrypted parts. It also decrypts a stored
 * key independently, to pin down the PBES2 form, and shows that a key encrypted the older
 * PBEWithSHA1AndDESede way still opens.
 */
package com.garnetor.security.pstore;

import static org.junit.jupiter.api.Assertions.*;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.*;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.*;
import org.garnetor.security.pstore.*;
import org.junit.jupiter.api.Test;

class KeyStoreImplTest {

  /**
   * Derives a key from the password "pw" for the named PBE algorithm and runs one encrypt or
   * decrypt with the given salt and iteration spec, without going through KeyStoreImpl.
   */
  static byte[] pbe(int mode, String alg, PBEParameterSpec spec, byte[] in) throws Exception {
    Cipher c = Cipher.getInstance(alg);
    c.init(mode, SecretKeyFactory.getInstance(alg).generateSecret(new PBEKeySpec("pw".toCharArray())), spec);
    return c.doFinal(in);
  }

  @Test
  void keepsKeysEncryptedUnderTheirPasswordAndCertificates() throws Exception {
    byte[] key = TestKeys.key().getEncoded();
    Certificate[] chain = TestKeys.chain();
    KeyStoreImpl ks = new KeyStoreImpl();
    List log = new ArrayList();
    ks.setKeyStoreSoure(new KeyStoreSource() {
      public void addKey(String alias, KeyEntry e) { log.add("add " + alias); }
      public void editKey(String alias, KeyEntry e) { log.add("edit " + alias); }
      public void deleteKey(String alias) { log.add("delete " + alias); }
    });
    ks.setKeyEntry("alice", "pw", TestKeys.key(), chain);
    ks.setCertificateEntry("CN=CA", new Certificate[] {chain[1]});

    assertArrayEquals(key, ks.getKey("alice", "pw").getEncoded());
    // The stored bytes are the encrypted form, so they differ from the plain encoded key.
    assertFalse(Arrays.equals(key, ks.getKeyEntry("alice").getEncodedKey()));
    // A wrong password is reported as BadPasswordException rather than a general key store error.
    assertThrows(BadPasswordException.class, () -> ks.getKey("alice", "wrong"));
    assertTrue(ks.isKeyEntry("alice"));
    assertFalse(ks.isKeyEntry("CN=CA"));
    assertEquals("alice", ks.getAlias(chain[0]));
    assertArrayEquals(chain, ks.getCertificateChain("alice"));
    AliasEntry[] entries = ks.getAliasEntries();
    // alice was set with a key and CN=CA with certificates only, so the entry types split along
    // that line.
    for (int i = 0; i < entries.length; i++)
      assertEquals(entries[i].getAlias().equals("alice") ? AliasEntry.KEY_ENTRY : AliasEntry.CERTIFICATE_ENTRY,
          entries[i].getEntryType());

    // an entry set from the raw encrypted parts opens with the same password; a new chain keeps the key
    KeyEntry e = ks.getKeyEntry("alice");
    // Copying encrypted bytes, algorithm, format and salt makes an entry that opens with the
    // original password; the null chain leaves it without certificates.
    ks.setKeyEntry("copy", e.getEncodedKey(), e.getAlgorithm(), e.getFormat(), e.getSalt(), null);
    assertArrayEquals(key, ks.getKey("copy", "pw").getEncoded());
    // keys are kept under PBES2 (HMAC-SHA256, AES-256); one stored under PBEWithSHA1AndDESede still opens
    byte[] salt = e.getSalt();
    // The stored salt carries 32 bytes: the first 16 are the PBE salt and the next 16 the AES IV,
    // with 10000 iterations.
    assertArrayEquals(key, pbe(Cipher.DECRYPT_MODE, "PBEWithHmacSHA256AndAES_256",
        new PBEParameterSpec(Arrays.copyOf(salt, 16), 10000, new IvParameterSpec(salt, 16, 16)), e.getEncodedKey()));
    KeyStoreImpl old = new KeyStoreImpl();
    // This entry uses an 8-byte all-zero salt and 1024 iterations, and getKey must still open it
    // with "pw".
    old.setKeyEntry("old", pbe(Cipher.ENCRYPT_MODE, "PBEWithSHA1AndDESede", new PBEParameterSpec(new byte[8], 1024), key),
        e.getAlgorithm(), e.getFormat(), new byte[8], null);
    assertArrayEquals(key, old.getKey("old", "pw").getEncoded());
    // Setting a certificate entry on an alias that holds a key changes its chain but keeps the
    // key; the source sees this as "edit alice".
    ks.setCertificateEntry("alice", new Certificate[] {chain[0]});
    assertArrayEquals(key, ks.getKey("alice", "pw").getEncoded());

    ks.deleteEntry("copy");
    assertEquals(Set.of("alice", "CN=CA"), Set.of(ks.getAliases()));
    // A deleted alias gives KeyStoreException, not a password error.
    assertThrows(KeyStoreException.class, () -> ks.getKey("copy", "pw"));
    // The store named old has no source, so only ks's changes appear here, in call order.
    assertEquals(List.of("add alice", "add CN=CA", "add copy", "edit alice", "delete copy"), log);
  }
}
