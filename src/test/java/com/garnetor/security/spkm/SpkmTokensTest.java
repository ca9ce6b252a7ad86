/*
 * Builds one token of each SPKM kind, wraps it in an InitialContextToken and sends it through
 * roundTrip, which encodes to DER, decodes, re-encodes and compares the bytes before the test
 * reads fields back through the decoded getters. Shared helpers supply a context id, two times one
 * hour apart, single-algorithm sets and one ContextData whose option flags are checked one by one
 * on the way back. The last test encodes one MIC token, corrupts single bytes at computed offsets,
 * and requires every corrupt copy to fail decoding with Asn1Exception, as must name and OID
 * parsing of bad text.
 */
package com.garnetor.security.spkm;

import static org.junit.jupiter.api.Assertions.*;

import com.garnetor.security.asn1.Asn1Exception;
import com.garnetor.security.asn1.UTCTime;
import com.garnetor.security.x509.AlgorithmId;
import com.garnetor.security.x509.RDN;
import com.garnetor.security.x509.Validity;
import com.garnetor.security.x509.X500Name;

import java.security.AlgorithmParameters;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.crypto.spec.IvParameterSpec;

import org.junit.jupiter.api.Test;

/**
 * Every SPKM token kind, framed in an InitialContextToken, goes to DER and back.
 */
class SpkmTokensTest {
    /**
     * Context id shared by every token; each decoded token is checked against it by content with
     * assertArrayEquals.
     */
    static final byte[] CTX = { 1, 2, 3, 4 };
    /**
     * LATER is NOW plus 3,600,000 ms, one hour, so a Validity built from them has distinct ends
     * that can be told apart after decoding.
     */
    static final Date NOW = new Date(1700000000000L), LATER = new Date(1700003600000L);

    /** Encodes, decodes, and checks the decoded token encodes to the same DER. */
    static InitialContextToken roundTrip(InitialContextToken token, int type) throws Exception {
        // Comparing the re-encoding with the first encoding shows decoding lost and reordered
        // nothing, including fields the tests never read back.
        byte[] der = token.encode();
        InitialContextToken back = new InitialContextToken(der);
        assertArrayEquals(der, back.encode());
        // Every wrapped token must carry this same mechanism OID whatever kind is inside, and the
        // inner type code must equal the one the caller expects.
        assertEquals("1.3.6.1.5.5.1.1", back.getThisMech().toString());
        assertEquals(type, back.getInnerContentsType());
        return back;
    }

    /**
     * Wraps one AlgorithmId looked up by name, so the decoded getters return an array of exactly
     * one element, read at index 0.
     */
    static Algs algs(String name) throws Exception {
        return new Algs(new AlgorithmId[] { new AlgorithmId(com.garnetor.security.util.OID.getAlgOid(name)) });
    }

    /**
     * Options start with only MUTUAL and get two more flags set; assertContextData then requires
     * delegation and sequence to stay off, so a flag landing in a neighbouring bit would fail.
     */
    static ContextData contextData() throws Exception {
        Options opts = new Options(Options.MUTUAL);
        opts.setConfState(true);
        opts.setTargetCertifDataRequired(true);
        return new ContextData(new byte[] { 9 }, 42L, opts, algs("DES"), algs("MD5withRSA"), algs("MD5"));
    }

    static void assertContextData(ContextData data) {
        assertArrayEquals(new byte[] { 9 }, data.getChannelId());
        assertEquals(42L, data.getSeqNumberLong());
        Options opts = data.getOptions();
        assertTrue(opts.getMutualState() && opts.getConfState() && opts.getTargetCertifDataRequired());
        assertFalse(opts.getDelegationState() || opts.getSequenceState());
        // The confidentiality algorithm is checked by mapping its OID back to a name, while the
        // ones built from MD5withRSA and MD5 are checked as the dotted OID strings they decode to.
        assertEquals("DES", com.garnetor.security.util.OID.getAlgName(data.getConfAlgs().getAlgs()[0].getOid()));
        assertEquals("1.2.840.113549.1.1.4", data.getIntgAlgs().getAlgs()[0].getOid());
        assertEquals("1.2.840.113549.2.5", data.getOWFAlgs().getAlgs()[0].getOid());
    }

    @Test
    void req() throws Exception {
        // chain.der and crl.der are read as resources beside this class; chain[0] is the
        // certificate whose subject becomes the source name.
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        X509Certificate[] chain = cf.generateCertificates(
            getClass().getResourceAsStream("chain.der")).toArray(new X509Certificate[0]);
        X509CRL crl = (X509CRL) cf.generateCRL(getClass().getResourceAsStream("crl.der"));
        // Built from the subject's DER bytes rather than text, so decoding a name from its
        // encoding is exercised as well.
        X500Name alice = new X500Name(chain[0].getSubjectX500Principal().getEncoded());
        // The final argument, the key-source binding, is null, and the decoded contents must also
        // report it as null.
        ReqContents contents = new ReqContents(CTX, new UTCTime(NOW), new byte[] { 5, 6 },
            new X500Name("CN=bob"), alice, contextData(), new Validity(NOW, LATER),
            algs("DH"), new byte[] { 7 }, null);
        // The integrity value is carried as given and never checked against the contents; only its
        // survival through the round trip is asserted.
        SpkmReq req = new SpkmReq(new ReqToken(contents, "MD5withRSA", null, new byte[] { 8 }),
            new CertificationData(new CertificationPath(chain), crl));

        SpkmReq back = roundTrip(new InitialContextToken(req), InitialContextToken.TYPE_SPKM_REQ).getReq();
        ReqContents c = back.getRequestToken().getReqContents();
        assertEquals("MD5withRSA", back.getRequestToken().getAlgName());
        assertArrayEquals(new byte[] { 8 }, back.getRequestToken().getReqIntegrity());
        assertArrayEquals(CTX, c.getContextId());
        assertEquals(NOW, c.getTimestamp().getDate());
        assertEquals(new X500Name("CN=bob"), c.getTargName());
        assertEquals("CN=alice,O=Garnetor", c.getSrcName().getName());
        // The first RDN returned is the CN one, in the same order as the name string above.
        assertEquals("CN=alice", ((RDN) c.getSrcName().getRDNs().get(0)).getName());
        assertEquals(LATER, c.getValidity().getNotAfter());
        assertEquals("DH", com.garnetor.security.util.OID.getAlgName(c.getKeyEstbSet().getAlgs()[0].getOid()));
        assertArrayEquals(new byte[] { 7 }, c.getKeyEstbReq());
        assertNull(c.getKeySrcBind());
        assertContextData(c.getReqData());
        // The chain is compared element by element with the certificates read from the resource,
        // the CRL by equals.
        assertArrayEquals(chain, back.getCertifData().getCertPath().getCertChain());
        assertEquals(crl, back.getCertifData().getCRL());
    }

    @Test
    void repTI() throws Exception {
        // Arguments in order: context id, pvno, timestamp, target random, source name, target
        // name, source random, context data, a null validity, the key-establishment id and its
        // string.
        RepTIContents contents = new RepTIContents(CTX, new byte[] { 1 }, new UTCTime(NOW), new byte[] { 6 },
            new X500Name("CN=alice"), new X500Name("CN=bob"), new byte[] { 5 }, contextData(),
            null, new AlgorithmId(com.garnetor.security.util.OID.getAlgOid("DH")), new byte[] { 4 });
        // No certification data is attached, and the decoded token must report null for it.
        SpkmRepTI rep = new SpkmRepTI(new RepTIToken(contents, "SHA1withRSA", null, new byte[] { 3 }), null);

        SpkmRepTI back = roundTrip(new InitialContextToken(rep), InitialContextToken.TYPE_SPKM_REP_TI).getRepTI();
        RepTIContents c = back.getResponseToken().getRepTIContents();
        assertEquals("SHA1withRSA", back.getResponseToken().getAlgName());
        assertNull(back.getCertifData());
        assertArrayEquals(new byte[] { 1 }, c.getPvno());
        assertEquals("CN=alice", c.getSrcName().getName());
        assertEquals("CN=bob", c.getTargName().getName());
        assertArrayEquals(new byte[] { 6 }, c.getRandTarg());
        assertArrayEquals(new byte[] { 5 }, c.getRandSrc());
        assertNull(c.getValidity());
        assertEquals("1.2.840.113549.1.3.1", c.getKeyEstbId().getOid());
        assertArrayEquals(new byte[] { 4 }, c.getKeyEstbStr());
        assertContextData(c.getRepData());
    }

    @Test
    void repIT() throws Exception {
        // the optional src-name and key-estb-rep are told apart by their type
        for (X500Name src : new X500Name[] { new X500Name("CN=alice"), null }) {
            // Each pass sets exactly one of the two optional fields: with a source name the
            // key-estb-rep is null, without one it is the single byte 7.
            RepITToken token = new RepITToken(CTX, new byte[] { 5 }, new byte[] { 6 },
                new X500Name("CN=bob"), src, src == null ? new byte[] { 7 } : null);
            SpkmRepIT back = roundTrip(new InitialContextToken(new SpkmRepIT(token, "MD5withRSA", null,
                new byte[] { 8 })), InitialContextToken.TYPE_SPKM_REP_IT).getRepIT();
            RepITToken t = back.getResponseToken();
            assertArrayEquals(CTX, t.getContextId());
            assertArrayEquals(new byte[] { 6 }, t.getRandTarg());
            assertEquals("CN=bob", t.getTargName().getName());
            assertEquals(src, t.getSrcName());
            // assertArrayEquals with a null expectation passes only if the decoded value is null
            // too, so an absent field must not come back as an empty array.
            assertArrayEquals(src == null ? new byte[] { 7 } : null, t.getKeyEstbRep());
            assertArrayEquals(new byte[] { 8 }, back.getRepITInteg());
        }
    }

    @Test
    void error() throws Exception {
        // An error token holds only the context id; the algorithm name and integrity bytes sit in
        // the outer SpkmError.
        SpkmError err = new SpkmError(new ErrorToken(CTX), "MD5withRSA", null, new byte[] { 8 });
        SpkmError back = roundTrip(new InitialContextToken(err), InitialContextToken.TYPE_SPKM_ERROR).getError();
        assertArrayEquals(CTX, back.getErrorToken().getContextId());
        assertEquals("MD5withRSA", back.getAlgName());
        assertArrayEquals(new byte[] { 8 }, back.getIntegrity());
    }

    @Test
    void mic() throws Exception {
        // Sequence number 300 does not fit in one octet, so its DER INTEGER takes two content
        // octets and the round trip covers a multi-octet value.
        SpkmMic mic = new SpkmMic(new MicHeader(CTX, "HmacMD5", null, new SeqNum(300, true)), new byte[] { 8 });
        SpkmMic back = roundTrip(new InitialContextToken(mic), InitialContextToken.TYPE_SPKM_MIC).getMic();
        assertEquals("HmacMD5", back.getMicHeader().getAlgName());
        assertEquals(300, back.getMicHeader().getSndSeq().getNum());
        assertTrue(back.getMicHeader().getSndSeq().getDirInd());
        assertArrayEquals(new byte[] { 8 }, back.getIntCksum());
    }

    @Test
    void wrap() throws Exception {
        AlgorithmParameters iv = AlgorithmParameters.getInstance("DES");
        iv.init(new IvParameterSpec(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }));
        // No integrity algorithm is given, DES with an eight-byte IV is set for confidentiality,
        // and the sequence number -1 covers a negative INTEGER.
        WrapHeader header = new WrapHeader(CTX, null, null, "DES", iv, new SeqNum(-1, false));
        SpkmWrap back = roundTrip(new InitialContextToken(new SpkmWrap(header, new WrapBody(new byte[] { 8 },
            new byte[] { 9 }))), InitialContextToken.TYPE_SPKM_WRAP).getWrap();
        WrapHeader h = back.getWrapHeader();
        assertNull(h.getIntAlg());
        assertEquals("DES", h.getConfAlgName());
        // Parameters are compared by their encodings because the decoded AlgorithmParameters is a
        // different object.
        assertArrayEquals(iv.getEncoded(), h.getConfAlgParams().getEncoded());
        assertEquals(-1, h.getSndSeq().getNum());
        assertFalse(h.getSndSeq().getDirInd());
        assertArrayEquals(new byte[] { 9 }, back.getWrapBody().getData());
    }

    @Test
    void del() throws Exception {
        // Only the context id and integrity algorithm name are given; the four nulls must come
        // back as absent fields, seen here as a null send sequence.
        SpkmDel del = new SpkmDel(new DelHeader(CTX, "MD5withRSA", null, null, null, null), new byte[] { 8 });
        SpkmDel back = roundTrip(new InitialContextToken(del), InitialContextToken.TYPE_SPKM_DEL).getDel();
        assertArrayEquals(CTX, back.getDelHeader().getContextId());
        assertEquals("MD5withRSA", back.getDelHeader().getIntAlgName());
        assertNull(back.getDelHeader().getSndSeq());
        assertArrayEquals(new byte[] { 8 }, back.getIntCksum());
    }

    /** Returns a copy of the DER with the bytes at the given offset replaced. */
    static byte[] damage(byte[] der, int offset, int... bytes) {
        // Cloning keeps every damaged case based on the same valid encoding; an offset past the
        // end throws ArrayIndexOutOfBoundsException instead of yielding a case.
        der = der.clone();
        for (int i = 0; i < bytes.length; i++) {
            der[offset + i] = (byte) bytes[i];
        }
        return der;
    }

    @Test
    void damagedTokensFail() throws Exception {
        // No integrity algorithm name is given, so the header holds only token id, context id and
        // send sequence, as in the layout below.
        byte[] der = new InitialContextToken(new SpkmMic(new MicHeader(CTX, null, null, new SeqNum(1, true)),
            new byte[] { 8 })).encode();
        // 60 len 06 07 <mech> | a4 len | 30 len 02 02 01 01 03 05 00 <ctx> | a1 len 02 01 01 01 01 ff | 03 02 00 08
        int mic = 11, header = mic + 2, seq = header + 13;
        // Offsets follow the layout: outer tag and length take 2 bytes and the mechanism OID 2
        // plus 7, so mic is 11; its tag and length make header 13; sequence tag and length, the
        // 4-byte tok-id, the 3-byte BIT STRING head and 4 context bytes make seq 26. So header + 5
        // is tok-id's low octet, header + 8 the unused-bits octet, and seq + 5 the dir-ind tag.
        byte[][] damaged = {
            java.util.Arrays.copyOf(der, der.length - 1),   // truncated
            damage(der, 0, 0x61),                           // application tag 1
            damage(der, 0, 0x30),                           // not application class
            damage(der, 1, 0x80),                           // indefinite length
            damage(der, 1, 0x85),                           // length of five octets
            damage(der, 2, 0x1F),                           // high tag number form
            damage(der, mic, 0xA9),                         // unknown token type
            damage(der, header + 5, 0x02),                  // token id of a wrap header
            damage(der, header + 8, 0x08),                  // eight unused bits
            damage(der, seq, 0xA2),                         // snd-seq not tagged [1]
            damage(der, seq + 5, 0x04),                     // dir-ind not a BOOLEAN
            damage(der, 0, 0x40),                           // primitive where constructed
        };
        for (int i = 0; i < damaged.length; i++) {
            byte[] bad = damaged[i];
            // Each case must fail with Asn1Exception specifically, not an index or other runtime
            // exception, and the message names the index of the failing case.
            assertThrows(Asn1Exception.class, () -> new InitialContextToken(bad), "case " + i);
        }
        // Parsing a name or an OID from text must reject bad input with the same exception type.
        assertThrows(Asn1Exception.class, () -> new X500Name("alice"));
        assertThrows(Asn1Exception.class, () -> new AlgorithmId("1.77.3"));
        // The timeout fails the test if this parse does not return within five seconds, instead of
        // stalling the run.
        assertTimeoutPreemptively(java.time.Duration.ofSeconds(5),
            () -> assertThrows(Asn1Exception.class, () -> new AlgorithmId("-1.2")));
    }
}
