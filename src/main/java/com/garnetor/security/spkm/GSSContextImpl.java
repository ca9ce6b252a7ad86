/*
 * Runs the SPKM-1 handshake and the per-message protection for one side of a context. The
 * initiator calls initSecContext twice; the acceptor calls acceptSecContext once, or twice when
 * the mutual option it takes from the request is set. On each side contextId is null until the
 * first token, and the public entry points use that to tell the first call from later ones. After
 * establish(), getMIC, verifyMIC, wrap and unwrap use the HMAC and AES keys derived from the
 * Diffie-Hellman secret together with the send and receive counters. The context stays registered
 * with GSSManagerImpl under its id until dispose.
 */
package com.garnetor.security.spkm;

import com.garnetor.debug.Category;
import com.garnetor.security.asn1.Asn1;
import com.garnetor.security.asn1.Asn1Exception;
import com.garnetor.security.util.CertUtil;
import com.garnetor.security.util.OID;
import com.garnetor.security.x509.AlgorithmId;
import com.garnetor.security.x509.Validity;
import com.garnetor.security.x509.X500Name;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.SecretKeySpec;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * SPKM-1 security context (RFC 2025). The initiator sends SPKM-REQ, the
 * acceptor answers SPKM-REP-TI and, when mutual authentication was requested,
 * the initiator ends with SPKM-REP-IT. Each side signs its token with the
 * private key of its credential and sends its certificate chain; the context
 * keys come from a Diffie-Hellman key establishment. Messages are protected
 * by SPKM-MIC and SPKM-WRAP tokens.
 */
public class GSSContextImpl implements GSSContext {
  private static Category dbg = Category.getCategory(GSSContextImpl.class.getName());

  private static final String KEY_ESTB_ALG = "DH";
  private static final String INT_ALG = "HmacSHA1";
  private static final String CONF_ALG = "AES";
  private static final String OWF_ALG = "SHA1";
  /**
   * Shared by all contexts; it supplies context ids, random numbers, initial sequence numbers and
   * CBC IVs.
   */
  private static SecureRandom random = new SecureRandom();

  private GSSCredentialImpl cred;
  private boolean initiator;
  private GSSNameImpl srcName;
  private GSSNameImpl targName;
  /**
   * All options are requested at first. The request methods change them before the first token;
   * the acceptor then takes the initiator's options, and the initiator takes those of the reply.
   */
  private Options options = new Options((byte)(Options.MUTUAL | Options.REPLAY_DET |
      Options.SEQUENCE | Options.CONF | Options.INTEG | Options.TARGET_CERTIF_REQ));
  private int lifetime;
  /**
   * 0 means no expiry; checkContext and getLifetime both treat it that way.
   */
  private long expires;
  private byte[] contextId;
  private byte[] randSrc;
  private byte[] randTarg;
  /**
   * The initiator's Diffie-Hellman pair. It is kept only between request and reply and cleared
   * once the keys are derived.
   */
  private KeyPair keyEstb;
  private SecretKey intKey;
  private SecretKey confKey;
  /**
   * Number of the next token to send, incremented after each MIC or wrap token.
   */
  private long sndSeq;
  /**
   * Number of the next token expected from the peer; sequence() compares incoming numbers with it.
   */
  private long rcvSeq;
  private boolean established;

  /**
   * Constructs the initiator's context with the given peer.
   */
  public GSSContextImpl(GSSNameImpl peer, GSSCredentialImpl cred, int lifetime) throws GSSException {
    // A null credential is replaced by a default credential for initiating, with the requested
    // lifetime.
    this.cred = cred != null ? cred : new GSSCredentialImpl(null, lifetime, GSSCredential.INITIATE_ONLY);
    // Fails with NO_CRED when the credential has no remaining initiate lifetime.
    check(this.cred.getRemainingInitLifetime(null) > 0, GSSException.NO_CRED, "no credential to initiate");
    initiator = true;
    srcName = (GSSNameImpl)this.cred.getName();
    targName = peer;
    this.lifetime = lifetime;
  }

  /**
   * Constructs the acceptor's context.
   */
  public GSSContextImpl(GSSCredentialImpl cred) throws GSSException {
    this.cred = cred != null ? cred : new GSSCredentialImpl(null, 0, GSSCredential.ACCEPT_ONLY);
    check(this.cred.getRemainingAcceptLifetime(null) > 0, GSSException.NO_CRED, "no credential to accept");
    targName = (GSSNameImpl)this.cred.getName();
  }

  public byte[] initSecContext(byte[] inputBuf, int offset, int len) throws GSSException {
    // Passes null on the first call, so the input is not read; later calls decode the given slice.
    return initSecContext(contextId == null ? null : new ByteArrayInputStream(inputBuf, offset, len));
  }

  public int initSecContext(InputStream inStream, OutputStream outStream) throws GSSException {
    // Returns the number of bytes written, 0 when no token follows.
    return write(initSecContext(inStream), outStream);
  }

  private byte[] initSecContext(InputStream in) throws GSSException {
    // A call on an acceptor, or after establishment, fails before any token is read.
    check(initiator && !established, GSSException.FAILURE, "no context token expected");
    try {
      if (contextId == null) {
        return request();
      }
      // decode checks the mechanism and the token type before the SPKM-REP-TI is read.
      return reply(decode(in, InitialContextToken.TYPE_SPKM_REP_TI).getRepTI());
    } catch (Exception e) {
      // Any exception comes out as a GSSException, mapped by failure().
      throw failure(e);
    }
  }

  /**
   * Makes the SPKM-REQ with the initiator's half of the key establishment.
   */
  private byte[] request() throws Exception {
    // An 8-byte context id and a 16-byte random number identify this request; the reply has to
    // echo both.
    contextId = randomBytes(8);
    randSrc = randomBytes(16);
    // The initial send number lies between 0 and 2147483646.
    sndSeq = random.nextInt(Integer.MAX_VALUE);
    KeyPairGenerator gen = KeyPairGenerator.getInstance(KEY_ESTB_ALG);
    // 2048-bit group; the acceptor generates its own pair on the same parameters.
    gen.initialize(2048);
    keyEstb = gen.generateKeyPair();
    Validity validity = null;
    // For example, a lifetime of 3600 gives expires = now + 3,600,000 ms. The 1000L keeps the
    // product in long arithmetic, so large lifetimes do not overflow int.
    if (lifetime != DEFAULT_LIFETIME && lifetime != INDEFINITE_LIFETIME) {
      expires = System.currentTimeMillis() + lifetime * 1000L;
      validity = new Validity(new Date(), new Date(expires));
    }
    ReqContents contents = new ReqContents(contextId, null, randSrc,
        targName.getX500Name(), srcName.getX500Name(), contextData(), validity,
        new Algs(new AlgorithmId[] {algId(KEY_ESTB_ALG)}), keyEstb.getPublic().getEncoded(), null);
    // Signs the DER encoding of the contents; the acceptor verifies the signature over the same
    // encoding.
    ReqToken token = new ReqToken(contents, signAlg(), null, sign(contents));
    return new InitialContextToken(new SpkmReq(token, certifData())).encode();
  }

  /**
   * Checks the acceptor's SPKM-REP-TI and establishes the context; returns
   * the SPKM-REP-IT when mutual authentication was requested.
   */
  private byte[] reply(SpkmRepTI repTI) throws Exception {
    RepTIToken token = repTI.getResponseToken();
    RepTIContents contents = token.getRepTIContents();
    // Checks that the acceptor's chain is trusted and matches the name before its public key is
    // used to verify the signature.
    GSSNameImpl peer = peer(repTI.getCertifData(), contents.getTargName());
    verify(contents, token.getAlgName(), token.getRepTIInteg(), peer.getCert());
    // The echoed context id and random number tie this reply to the request sent by this context.
    check(Arrays.equals(contextId, contents.getContextId()) && Arrays.equals(randSrc, contents.getRandSrc()),
          GSSException.DEFECTIVE_TOKEN, "context id or random number differs");
    // The responder must be the target the initiator asked for. Only after this check is targName
    // replaced by the name carrying the peer's certificate.
    check(targName.getX500Name().equals(contents.getTargName()), GSSException.BAD_NAME,
          contents.getTargName().getName() + " is not " + targName.getX500Name().getName());
    targName = peer;
    randTarg = contents.getRandTarg();
    // The acceptor's reply decides the final options, including whether mutual authentication
    // takes place.
    options = contents.getRepData().getOptions();
    // Incoming sequence numbers start at the acceptor's initial send number.
    rcvSeq = contents.getRepData().getSeqNumberLong();
    deriveKeys(keyEstb.getPrivate(), KeyFactory.getInstance(KEY_ESTB_ALG).generatePublic(
        new X509EncodedKeySpec(contents.getKeyEstbStr())));
    // The private half is dropped once the shared secret has been used.
    keyEstb = null;
    establish();
    // Without mutual authentication the context is already established and no third token is sent.
    if (!options.getMutualState()) {
      return null;
    }
    // Echoes both random numbers and the context id under the initiator's signature, so the
    // acceptor can check them in confirm.
    RepITToken repIT = new RepITToken(contextId, randSrc, randTarg,
        targName.getX500Name(), srcName.getX500Name(), null);
    return new InitialContextToken(new SpkmRepIT(repIT, signAlg(), null, sign(repIT))).encode();
  }

  public byte[] acceptSecContext(byte[] inToken, int offset, int len) throws GSSException {
    return acceptSecContext(new ByteArrayInputStream(inToken, offset, len));
  }

  public void acceptSecContext(InputStream inStream, OutputStream outStream) throws GSSException {
    write(acceptSecContext(inStream), outStream);
  }

  private byte[] acceptSecContext(InputStream in) throws GSSException {
    // A call on an initiator, or after establishment, fails before any token is read.
    check(!initiator && !established, GSSException.FAILURE, "no context token expected");
    try {
      if (contextId == null) {
        // The first token must be an SPKM-REQ; the next one, when it comes, must be an
        // SPKM-REP-IT.
        return accept(decode(in, InitialContextToken.TYPE_SPKM_REQ).getReq());
      }
      confirm(decode(in, InitialContextToken.TYPE_SPKM_REP_IT).getRepIT());
      return null;
    } catch (Exception e) {
      throw failure(e);
    }
  }

  /**
   * Checks the initiator's SPKM-REQ and answers the SPKM-REP-TI with the
   * acceptor's half of the key establishment.
   */
  private byte[] accept(SpkmReq req) throws Exception {
    ReqToken token = req.getRequestToken();
    ReqContents contents = token.getReqContents();
    // The initiator's certificate kept here is the one confirm uses to verify the SPKM-REP-IT.
    srcName = peer(req.getCertifData(), contents.getSrcName());
    verify(contents, token.getAlgName(), token.getReqIntegrity(), srcName.getCert());
    // The request must be addressed to the name of this acceptor's credential.
    checkTarget(contents.getTargName());
    contextId = contents.getContextId();
    randSrc = contents.getRandSrc();
    randTarg = randomBytes(16);
    options = contents.getReqData().getOptions();
    rcvSeq = contents.getReqData().getSeqNumberLong();
    sndSeq = random.nextInt(Integer.MAX_VALUE);
    // The expiry comes from notAfter in the initiator's validity; without a validity it stays 0,
    // meaning no expiry.
    if (contents.getValidity() != null) {
      expires = contents.getValidity().getNotAfter().getTime();
    }
    DHPublicKey peerKey = (DHPublicKey)KeyFactory.getInstance(KEY_ESTB_ALG).generatePublic(
        new X509EncodedKeySpec(contents.getKeyEstbReq()));
    KeyPairGenerator gen = KeyPairGenerator.getInstance(KEY_ESTB_ALG);
    // The acceptor's key pair has to use the initiator's group, or the key agreement cannot work.
    gen.initialize(peerKey.getParams());
    KeyPair pair = gen.generateKeyPair();
    deriveKeys(pair.getPrivate(), peerKey);
    RepTIContents rep = new RepTIContents(contextId, null, null, randTarg,
        srcName.getX500Name(), targName.getX500Name(), randSrc, contextData(), null,
        algId(KEY_ESTB_ALG), pair.getPublic().getEncoded());
    RepTIToken repToken = new RepTIToken(rep, signAlg(), null, sign(rep));
    byte[] out = new InitialContextToken(new SpkmRepTI(repToken, certifData())).encode();
    // Without mutual authentication the acceptor is established once its reply is built; otherwise
    // it waits for the SPKM-REP-IT.
    if (!options.getMutualState()) {
      establish();
    }
    return out;
  }

  /**
   * Checks the initiator's SPKM-REP-IT and establishes the context.
   */
  private void confirm(SpkmRepIT repIT) throws Exception {
    RepITToken token = repIT.getResponseToken();
    // Verifies with the initiator's certificate saved during accept.
    verify(token, repIT.getAlgName(), repIT.getRepITInteg(), srcName.getCert());
    // The context id and both random numbers must equal the values of this handshake.
    check(Arrays.equals(contextId, token.getContextId()) && Arrays.equals(randSrc, token.getRandSrc())
          && Arrays.equals(randTarg, token.getRandTarg()),
          GSSException.DEFECTIVE_TOKEN, "context id or random number differs");
    checkTarget(token.getTargName());
    establish();
  }

  private void establish() {
    established = true;
    // Registers this context under its id; dispose removes the registration.
    GSSManagerImpl.addContext(contextId, this);
    dbg.debug("context " + srcName + " -> " + targName + " established");
  }

  /**
   * Returns the name of the peer whose certificate chain is given, after
   * checking that the chain is trusted and its certificate has that name.
   */
  private static GSSNameImpl peer(CertificationData data, X500Name name) throws Exception {
    // A token without certification data or without a certification path fails with
    // DEFECTIVE_CREDENTIAL.
    check(data != null && data.getCertPath() != null, GSSException.DEFECTIVE_CREDENTIAL, "no certificate chain");
    X509Certificate[] chain = data.getCertPath().getCertChain();
    check(CertUtil.IsCertChainTrusted(chain), GSSException.DEFECTIVE_CREDENTIAL,
          "untrusted certificate chain of " + chain[0].getSubjectX500Principal().getName());
    // The claimed name is compared with the encoded subject of the first certificate in the chain.
    check(name.equals(new X500Name(chain[0].getSubjectX500Principal().getEncoded())),
          GSSException.BAD_NAME, name.getName() + " is not the name of its certificate");
    return new GSSNameImpl(name, chain[0]);
  }

  private void checkTarget(X500Name name) throws GSSException {
    check(targName.getX500Name().equals(name), GSSException.BAD_NAME,
          "the target " + name.getName() + " is not " + targName.getX500Name().getName());
  }

  private ContextData contextData() throws Asn1Exception {
    // Confidentiality algorithms are offered only while the conf option is set.
    return new ContextData(null, sndSeq, options,
        options.getConfState() ? new Algs(new AlgorithmId[] {algId(CONF_ALG)}) : null,
        new Algs(new AlgorithmId[] {algId(INT_ALG)}), new Algs(new AlgorithmId[] {algId(OWF_ALG)}));
  }

  private static AlgorithmId algId(String name) throws Asn1Exception {
    return new AlgorithmId(OID.getAlgOid(name));
  }

  private CertificationData certifData() throws Exception {
    return new CertificationData(new CertificationPath(cred.getCertChain()), null);
  }

  private String signAlg() {
    // EC keys sign with SHA256withECDSA and all others with SHA1withRSA. The receiver verifies
    // with the algorithm named in the token, so the two sides may use different ones.
    return "EC".equals(cred.getPrivateKey().getAlgorithm()) ? "SHA256withECDSA" : "SHA1withRSA";
  }

  private byte[] sign(Asn1 contents) throws GeneralSecurityException {
    Signature sig = Signature.getInstance(signAlg());
    sig.initSign(cred.getPrivateKey());
    sig.update(contents.encode());
    return sig.sign();
  }

  private static void verify(Asn1 contents, String algName, byte[] integ, X509Certificate cert)
    throws GeneralSecurityException, GSSException
  {
    // The signature algorithm is the one named by the sender in the token.
    Signature sig = Signature.getInstance(algName);
    sig.initVerify(cert.getPublicKey());
    sig.update(contents.encode());
    check(sig.verify(integ), GSSException.BAD_MIC, "bad signature of " + cert.getSubjectX500Principal().getName());
  }

  /**
   * Derives the integrity and the confidentiality key from the secret the
   * key establishment agrees on.
   */
  private void deriveKeys(PrivateKey own, PublicKey peer) throws GeneralSecurityException {
    KeyAgreement agreement = KeyAgreement.getInstance(KEY_ESTB_ALG);
    agreement.init(own);
    agreement.doPhase(peer, true);
    byte[] secret = agreement.generateSecret();
    MessageDigest owf = MessageDigest.getInstance(OWF_ALG);
    // intKey = SHA1(0x01 || secret), 20 bytes. digest resets the digest, so confKey is the first
    // 16 bytes of SHA1(0x02 || secret), an AES-128 key.
    owf.update((byte)1);
    intKey = new SecretKeySpec(owf.digest(secret), INT_ALG);
    owf.update((byte)2);
    confKey = new SecretKeySpec(owf.digest(secret), 0, 16, CONF_ALG);
  }

  private byte[] mac(String algName, Asn1 header, byte[] data, int offset, int len)
    throws GeneralSecurityException
  {
    Mac mac = Mac.getInstance(algName);
    mac.init(intKey);
    // The MAC covers the encoded header before the data, so the sequence number, direction and
    // algorithm names are protected as well.
    mac.update(header.encode());
    mac.update(data, offset, len);
    return mac.doFinal();
  }

  public byte[] getMIC(byte[] inMsg, int offset, int len, MessageProp msgProp) throws GSSException {
    checkContext();
    try {
      // Post-increment, so the first MIC carries the initial send number. The direction flag is
      // false from the initiator and true from the acceptor, which is what sequence() expects on
      // the other side.
      MicHeader header = new MicHeader(contextId, INT_ALG, null, new SeqNum(sndSeq++, !initiator));
      return new InitialContextToken(new SpkmMic(header, mac(INT_ALG, header, inMsg, offset, len))).encode();
    } catch (Exception e) {
      throw failure(e);
    }
  }

  public void getMIC(InputStream inStream, OutputStream outStream, MessageProp msgProp) throws GSSException {
    byte[] msg = read(inStream);
    write(getMIC(msg, 0, msg.length, msgProp), outStream);
  }

  public void verifyMIC(byte[] inTok, int tokOffset, int tokLen, byte[] inMsg, int msgOffset,
                        int msgLen, MessageProp msgProp) throws GSSException {
    verifyMIC(new ByteArrayInputStream(inTok, tokOffset, tokLen), inMsg, msgOffset, msgLen, msgProp);
  }

  public void verifyMIC(InputStream tokStream, InputStream msgStream, MessageProp msgProp) throws GSSException {
    byte[] msg = read(msgStream);
    verifyMIC(tokStream, msg, 0, msg.length, msgProp);
  }

  private void verifyMIC(InputStream tokStream, byte[] inMsg, int msgOffset, int msgLen,
                         MessageProp msgProp) throws GSSException {
    checkContext();
    try {
      SpkmMic mic = decode(tokStream, InitialContextToken.TYPE_SPKM_MIC).getMic();
      MicHeader header = mic.getMicHeader();
      // A token from another context fails with NO_CONTEXT before any MAC is computed.
      check(Arrays.equals(contextId, header.getContextId()), GSSException.NO_CONTEXT, "token of another context");
      // Uses the MAC algorithm named in the received header; MessageDigest.isEqual compares the
      // checksums.
      check(MessageDigest.isEqual(mac(header.getAlgName(), header, inMsg, msgOffset, msgLen), mic.getIntCksum()),
            GSSException.BAD_MIC, "bad checksum");
      // The receive state changes only after the checksum has been accepted.
      sequence(header.getSndSeq(), msgProp);
    } catch (Exception e) {
      throw failure(e);
    }
  }

  /**
   * Wraps the message, encrypted when the context and the message property
   * ask for privacy.
   */
  public byte[] wrap(byte[] inBuf, int offset, int len, MessageProp msgProp) throws GSSException {
    checkContext();
    try {
      // The message is encrypted only when the caller asks for privacy and the negotiated options
      // include confidentiality.
      boolean conf = msgProp.getPrivacy() && getConfState();
      // Copies the slice, so encryption never writes into the caller's buffer.
      byte[] data = Arrays.copyOfRange(inBuf, offset, offset + len);
      AlgorithmParameters params = null;
      if (conf) {
        Cipher cipher = Cipher.getInstance(CONF_ALG + "/CBC/PKCS5Padding");
        // The cipher draws a random IV, which goes into the header through its parameters.
        cipher.init(Cipher.ENCRYPT_MODE, confKey, random);
        data = cipher.doFinal(data);
        params = cipher.getParameters();
      }
      WrapHeader header = new WrapHeader(contextId, INT_ALG, null, conf ? CONF_ALG : null, params,
                                         new SeqNum(sndSeq++, !initiator));
      msgProp.setPrivacy(conf);
      // The MAC is computed over the ciphertext, so unwrap can check it before decrypting.
      WrapBody body = new WrapBody(mac(INT_ALG, header, data, 0, data.length), data);
      return new InitialContextToken(new SpkmWrap(header, body)).encode();
    } catch (Exception e) {
      throw failure(e);
    }
  }

  public void wrap(InputStream inStream, OutputStream outStream, MessageProp msgProp) throws GSSException {
    byte[] msg = read(inStream);
    write(wrap(msg, 0, msg.length, msgProp), outStream);
  }

  public byte[] unwrap(byte[] inBuf, int offset, int len, MessageProp msgProp) throws GSSException {
    return unwrap(new ByteArrayInputStream(inBuf, offset, len), msgProp);
  }

  public void unwrap(InputStream inStream, OutputStream outStream, MessageProp msgProp) throws GSSException {
    write(unwrap(inStream, msgProp), outStream);
  }

  private byte[] unwrap(InputStream in, MessageProp msgProp) throws GSSException {
    checkContext();
    try {
      SpkmWrap wrap = decode(in, InitialContextToken.TYPE_SPKM_WRAP).getWrap();
      WrapHeader header = wrap.getWrapHeader();
      byte[] data = wrap.getWrapBody().getData();
      check(Arrays.equals(contextId, header.getContextId()), GSSException.NO_CONTEXT, "token of another context");
      // The checksum is checked before any decryption or sequence update.
      check(MessageDigest.isEqual(mac(header.getIntAlgName(), header, data, 0, data.length),
                                  wrap.getWrapBody().getIntCksum()), GSSException.BAD_MIC, "bad checksum");
      sequence(header.getSndSeq(), msgProp);
      // Privacy is reported from the header: the sender encrypted exactly when it named a
      // confidentiality algorithm.
      msgProp.setPrivacy(header.getConfAlg() != null);
      if (header.getConfAlg() != null) {
        Cipher cipher = Cipher.getInstance(header.getConfAlgName() + "/CBC/PKCS5Padding");
        // Decrypts with the IV carried in the header's algorithm parameters.
        cipher.init(Cipher.DECRYPT_MODE, confKey, header.getConfAlgParams());
        data = cipher.doFinal(data);
      }
      return data;
    } catch (Exception e) {
      throw failure(e);
    }
  }

  /**
   * Checks the direction of a received sequence number and reports its
   * place in the sequence.
   */
  private void sequence(SeqNum seq, MessageProp msgProp) throws GSSException {
    // A token must come from the other side: the initiator accepts flag true, and the acceptor
    // accepts flag false.
    check(seq != null && seq.getDirInd() == initiator, GSSException.DEFECTIVE_TOKEN, "wrong direction");
    long num = seq.getNum();
    // Example with rcvSeq 10: number 10 sets no flag and rcvSeq becomes 11; number 13 reports a
    // gap and rcvSeq becomes 14; number 12 then reports an old, unsequenced token and rcvSeq stays
    // 14.
    msgProp.setSupplementaryStates(false, num < rcvSeq, num < rcvSeq, num > rcvSeq, 0, null);
    // Math.max keeps a late token from moving the expected number back.
    rcvSeq = Math.max(rcvSeq, num + 1);
  }

  private void checkContext() throws GSSException {
    check(established, GSSException.NO_CONTEXT, "the context is not established");
    // expires 0 means no limit; otherwise the context fails with CONTEXT_EXPIRED from that moment
    // on.
    check(expires == 0 || System.currentTimeMillis() < expires, GSSException.CONTEXT_EXPIRED, "the context expired");
  }

  private static void check(boolean ok, int major, String reason) throws GSSException {
    if (!ok) {
      throw new GSSException(major, 0, reason);
    }
  }

  private static InitialContextToken decode(InputStream in, int type) throws Exception {
    InitialContextToken token = new InitialContextToken(in);
    // Mechanisms are compared by the string form of their OIDs.
    check(GSSManagerImpl.Spkm_1.toString().equals(token.getThisMech().toString()), GSSException.BAD_MECH,
          "not an SPKM-1 token");
    // tokenTypes is indexed by the expected type to name it in the message.
    check(token.getInnerContentsType() == type, GSSException.DEFECTIVE_TOKEN,
          SpkmSupport.tokenTypes[type] + " expected");
    return token;
  }

  private static GSSException failure(Exception e) {
    if (e instanceof GSSException) {
      return (GSSException)e;
    }
    dbg.debug("SPKM failure", e);
    // Errors from the cryptography become FAILURE. All other errors, such as malformed ASN.1, bad
    // casts or I/O errors, become DEFECTIVE_TOKEN, with the original exception kept as the cause.
    GSSException gss = new GSSException(e instanceof GeneralSecurityException ?
        GSSException.FAILURE : GSSException.DEFECTIVE_TOKEN, 0, e.toString());
    gss.initCause(e);
    return gss;
  }

  private static byte[] randomBytes(int len) {
    byte[] bytes = new byte[len];
    random.nextBytes(bytes);
    return bytes;
  }

  private static byte[] read(InputStream in) throws GSSException {
    try {
      // Reads until the end of the stream, so the stream must end after the message.
      return in.readAllBytes();
    } catch (IOException e) {
      throw failure(e);
    }
  }

  private static int write(byte[] token, OutputStream out) throws GSSException {
    // A null token means there is nothing to send: nothing is written and 0 is returned.
    if (token == null) {
      return 0;
    }
    try {
      out.write(token);
    } catch (IOException e) {
      throw failure(e);
    }
    return token.length;
  }

  public boolean isEstablished() {
    return established;
  }

  public void dispose() throws GSSException {
    // The registration is removed only if this object is the one registered under the id.
    if (established && GSSManagerImpl.getContext(contextId) == this) {
      GSSManagerImpl.removeContext(contextId);
    }
    // Once the keys are cleared, checkContext refuses all later message calls with NO_CONTEXT.
    established = false;
    intKey = null;
    confKey = null;
    keyEstb = null;
  }

  /**
   * Not supported: the size depends on the encoding of each token.
   */
  public int getWrapSizeLimit(int qop, boolean confReq, int maxTokenSize) throws GSSException {
    throw new GSSException(GSSException.UNAVAILABLE);
  }

  /**
   * Not supported: contexts are not transferable.
   */
  public byte[] export() throws GSSException {
    throw new GSSException(GSSException.UNAVAILABLE);
  }

  public void requestMutualAuth(boolean state) throws GSSException {
    // Affects only tokens built afterwards; during the handshake each side overwrites its options
    // with the peer's.
    options.setMutualState(state);
  }

  public void requestReplayDet(boolean state) throws GSSException {
    options.setReplayDetState(state);
  }

  public void requestSequenceDet(boolean state) throws GSSException {
    options.setSequenceState(state);
  }

  /**
   * Not supported: credentials are not delegated.
   */
  public void requestCredDeleg(boolean state) throws GSSException {
    check(!state, GSSException.UNAVAILABLE, "no delegation");
  }

  /**
   * Not supported: the initiator is always named.
   */
  public void requestAnonymity(boolean state) throws GSSException {
    check(!state, GSSException.UNAVAILABLE, "no anonymity");
  }

  public void requestConf(boolean state) throws GSSException {
    options.setConfState(state);
  }

  public void requestInteg(boolean state) throws GSSException {
    options.setIntegState(state);
  }

  public void requestLifetime(int lifetime) throws GSSException {
    // Read only when the SPKM-REQ is built, so a later change has no effect.
    this.lifetime = lifetime;
  }

  /**
   * Not supported: there are no channel bindings.
   */
  public void setChannelBinding(ChannelBinding cb) throws GSSException {
    throw new GSSException(GSSException.UNAVAILABLE);
  }

  public boolean getCredDelegState() {
    return false;
  }

  public boolean getMutualAuthState() {
    return options.getMutualState();
  }

  public boolean getReplayDetState() {
    return options.getReplayDetState();
  }

  public boolean getSequenceDetState() {
    return options.getSequenceState();
  }

  public boolean getAnonymityState() {
    return false;
  }

  public boolean isTransferable() throws GSSException {
    return false;
  }

  public boolean isProtReady() {
    return established;
  }

  public boolean getConfState() {
    return options.getConfState();
  }

  public boolean getIntegState() {
    return options.getIntegState();
  }

  public int getLifetime() {
    if (expires == 0) {
      return INDEFINITE_LIFETIME;
    }
    // Whole seconds left, rounded down and never negative.
    return (int)Math.max(0, (expires - System.currentTimeMillis()) / 1000);
  }

  public GSSName getSrcName() throws GSSException {
    // Null on an acceptor until an SPKM-REQ has been accepted.
    return srcName;
  }

  public GSSName getTargName() throws GSSException {
    return targName;
  }

  public Oid getMech() throws GSSException {
    return GSSManagerImpl.Spkm_1;
  }

  /**
   * Returns null: credentials are not delegated.
   */
  public GSSCredential getDelegCred() throws GSSException {
    return null;
  }

  public boolean isInitiator() throws GSSException {
    return initiator;
  }
}
