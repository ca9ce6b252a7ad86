/*
 * Builds SPKM-1 GSS contexts between the users alice and bob. Before the tests, their keys and
 * chains from test.p12 go into the PStore with login password pw. Each user then logs in through
 * PrincipalAuthenticatorImpl, giving a Subject that holds the key and chain, and afterwards both
 * are removed. Contexts and credentials are created inside Subject.doAs, because the manager takes
 * credentials from the current Subject; an empty Subject yields NO_CRED. establish passes the
 * initiator's request, the acceptor's reply and, with mutual authentication only, a final token.
 * The tests cover wrap and MIC in both directions, replay reporting, the context registry,
 * tampering and failures.
 */
package com.garnetor.security.spkm;

import static org.junit.jupiter.api.Assertions.*;

import com.garnetor.security.CredentialsImpl;
import com.garnetor.security.client.PrincipalAuthenticatorImpl;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Set;

import javax.security.auth.Subject;

import org.garnetor.security.AuthResult;
import org.garnetor.security.pstore.PStore;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * SPKM-1 contexts between users of the PStore (test.p12: alice and bob signed by
 * CN=CA, eve self-signed), logged in through PrincipalAuthenticatorImpl.
 */
class GSSContextImplTest {
    /**
     * One manager serves all tests; contexts are registered under their ids while they are alive.
     */
    static final GSSManager MANAGER = new GSSManagerImpl();
    static final byte[] MSG = "hello bob".getBytes(StandardCharsets.UTF_8);
    /**
     * The PKCS12 store is kept open so the eve test can take eve's key and chain, which are never
     * put into the PStore.
     */
    static KeyStore p12;
    static Subject alice, bob;

    @BeforeAll
    static void login() throws Exception {
        p12 = KeyStore.getInstance("PKCS12");
        p12.load(GSSContextImplTest.class.getResourceAsStream("/test.p12"), "secret".toCharArray());
        PStore ps = PStore.getInstance("");
        for (String user : new String[] { "alice", "bob" }) {
            ps.getUserStore().setUserProperty(user, "password", "pw");
            // Each key is stored under the user's name with "pw", the same password the user store
            // holds, so logging in puts key and chain into the Subject.
            ps.getKeyStore().setKeyEntry(user, "pw", p12.getKey(user, "secret".toCharArray()),
                p12.getCertificateChain(user));
        }
        PrincipalAuthenticatorImpl auth = new PrincipalAuthenticatorImpl();
        AuthResult a = auth.authenticate("alice", "pw".getBytes()), b = auth.authenticate("bob", "pw".getBytes());
        alice = ((CredentialsImpl) a.creds).getSubject();
        bob = ((CredentialsImpl) b.creds).getSubject();
    }

    @AfterAll
    static void cleanUp() throws Exception {
        PStore ps = PStore.getInstance("");
        for (String user : new String[] { "alice", "bob" }) {
            ps.getUserStore().deleteUser(user);
            ps.getKeyStore().deleteEntry(user);
        }
    }

    /**
     * Runs the action as the Subject and unwraps PrivilegedActionException, so callers and
     * assertMajor see the GSSException itself.
     */
    static <T> T as(Subject s, PrivilegedExceptionAction<T> action) throws Exception {
        try {
            return Subject.doAs(s, action);
        } catch (PrivilegedActionException e) {
            throw e.getException();
        }
    }

    /**
     * A null credential makes the context take the initiator's credentials from the current
     * Subject, so it must run inside as.
     */
    static GSSContext initiator(Subject s, String peer) throws Exception {
        return as(s, () -> MANAGER.createContext(MANAGER.createName(peer, GSSName.NT_USER_NAME),
            GSSManagerImpl.Spkm_1, null, GSSContext.DEFAULT_LIFETIME));
    }

    /**
     * The acceptor's credential has no name and ACCEPT_ONLY usage, and is built from the Subject's
     * key and chain.
     */
    static GSSContext acceptor(Subject s) throws Exception {
        return as(s, () -> MANAGER.createContext(
            MANAGER.createCredential(null, GSSCredential.DEFAULT_LIFETIME, GSSManagerImpl.Spkm_1, GSSCredential.ACCEPT_ONLY)));
    }

    /** Passes the tokens until both sides are established, checking their types. */
    static void establish(GSSContext init, GSSContext acc) throws Exception {
        // The first call takes empty input and produces the request token.
        byte[] req = init.initSecContext(new byte[0], 0, 0);
        assertEquals(InitialContextToken.TYPE_SPKM_REQ, new InitialContextToken(req).getInnerContentsType());
        byte[] repTI = acc.acceptSecContext(req, 0, req.length);
        assertEquals(InitialContextToken.TYPE_SPKM_REP_TI, new InitialContextToken(repTI).getInnerContentsType());
        byte[] repIT = init.initSecContext(repTI, 0, repTI.length);
        // A third token exists exactly when mutual authentication is on.
        assertEquals(init.getMutualAuthState(), repIT != null);
        if (repIT != null) {
            assertEquals(InitialContextToken.TYPE_SPKM_REP_IT, new InitialContextToken(repIT).getInnerContentsType());
            // The acceptor only becomes established on that final token, after which it has
            // nothing more to send.
            assertFalse(acc.isEstablished());
            assertNull(acc.acceptSecContext(repIT, 0, repIT.length));
        }
        assertTrue(init.isEstablished() && acc.isEstablished());
    }

    /**
     * Looks for msg as a contiguous byte run in the token, to tell whether a message travels as
     * plain text.
     */
    static boolean contains(byte[] token, byte[] msg) {
        for (int i = 0; i + msg.length <= token.length; i++)
            if (Arrays.equals(Arrays.copyOfRange(token, i, i + msg.length), msg)) return true;
        return false;
    }

    @Test
    void aliceAndBobExchangeWrappedMessagesAndMics() throws Exception {
        GSSContext init = initiator(alice, "bob"), acc = acceptor(bob);
        establish(init, acc);
        assertEquals("bob", init.getTargName().toString());
        // Both sides agree on source and target names; the acceptor's source name carries alice's
        // certificate.
        assertEquals(init.getSrcName(), acc.getSrcName());
        assertEquals(init.getTargName(), acc.getTargName());
        assertEquals("CN=alice", ((GSSNameImpl) acc.getSrcName()).getCert().getSubjectX500Principal().getName());
        assertTrue(acc.getMutualAuthState() && acc.getConfState() && acc.getSequenceDetState() && !acc.isInitiator());
        // the name asked for equals the peer's name with its certificate, both ways
        GSSName bobName = MANAGER.createName("bob", GSSName.NT_USER_NAME);
        // A name built from "bob" alone equals bob's name carrying the certificate in either
        // direction, with the same hash code.
        assertTrue(bobName.equals(init.getTargName()) && init.getTargName().equals(bobName));
        assertEquals(bobName.hashCode(), init.getTargName().hashCode());

        // Each message check runs once from initiator to acceptor and once back.
        GSSContext[][] ways = { { init, acc }, { acc, init } };
        for (GSSContext[] way : ways) {
            // Requesting privacy with QOP 0; wrap sets getPrivacy to report whether it was
            // applied.
            MessageProp prop = new MessageProp(0, true);
            byte[] wrapped = way[0].wrap(MSG, 0, MSG.length, prop);
            assertTrue(prop.getPrivacy());
            assertFalse(contains(wrapped, MSG));
            MessageProp in = new MessageProp(0, false);
            assertArrayEquals(MSG, way[1].unwrap(wrapped, 0, wrapped.length, in));
            assertTrue(in.getPrivacy() && !in.isGapToken() && !in.isOldToken());
            byte[] mic = way[0].getMIC(MSG, 0, MSG.length, new MessageProp(0, false));
            // The first check of a MIC marks it as new; checking the same token again marks it
            // old, so replays are detected.
            way[1].verifyMIC(mic, 0, mic.length, MSG, 0, MSG.length, in);
            assertFalse(in.isOldToken());
            // a replayed token is reported as old
            way[1].verifyMIC(mic, 0, mic.length, MSG, 0, MSG.length, in);
            assertTrue(in.isOldToken());
        }
        byte[] mic = init.getMIC(MSG, 0, MSG.length, new MessageProp(0, false));
        // The context id is read from the MIC header; the manager finds the context by it until
        // dispose removes it.
        byte[] id = new InitialContextToken(mic).getMic().getMicHeader().getContextId();
        assertNotNull(GSSManagerImpl.getContext(id));
        init.dispose();
        acc.dispose();
        assertNull(GSSManagerImpl.getContext(id));
    }

    @Test
    void withoutMutualAuthenticationAndConfidentiality() throws Exception {
        GSSContext init = initiator(alice, "bob"), acc = acceptor(bob);
        // Both requests are made before the first initSecContext, so they shape the request token.
        init.requestMutualAuth(false);
        init.requestConf(false);
        establish(init, acc);
        assertFalse(acc.getMutualAuthState() || acc.getConfState());
        MessageProp prop = new MessageProp(0, true);
        byte[] wrapped = init.wrap(MSG, 0, MSG.length, prop);
        assertFalse(prop.getPrivacy());
        // Without confidentiality, the message appears in the wrapped token as plain bytes.
        assertTrue(contains(wrapped, MSG));
        assertArrayEquals(MSG, acc.unwrap(wrapped, 0, wrapped.length, prop));
        init.dispose();
        acc.dispose();
    }

    /**
     * Runs the call and checks the GSSException's major code, showing its message on a mismatch.
     */
    static void assertMajor(int major, Executable call) {
        GSSException e = assertThrows(GSSException.class, call::run);
        assertEquals(major, e.getMajor(), e.getMessage());
    }

    /**
     * Lets lambdas throw checked exceptions, such as those from acceptSecContext and as.
     */
    interface Executable {
        void run() throws Exception;
    }

    @Test
    void tamperedAndReflectedTokensAreRejected() throws Exception {
        GSSContext init = initiator(alice, "bob"), acc = acceptor(bob);
        establish(init, acc);
        byte[] wrapped = init.wrap(MSG, 0, MSG.length, new MessageProp(0, true));
        byte[] mic = init.getMIC(MSG, 0, MSG.length, new MessageProp(0, false));
        byte[] badWrap = wrapped.clone(), badMic = mic.clone();
        // Flipping the last bit of each token must break its integrity check.
        badWrap[badWrap.length - 1] ^= 1;
        badMic[badMic.length - 1] ^= 1;
        MessageProp prop = new MessageProp(0, false);
        assertMajor(GSSException.BAD_MIC, () -> acc.unwrap(badWrap, 0, badWrap.length, prop));
        assertMajor(GSSException.BAD_MIC, () -> acc.verifyMIC(badMic, 0, badMic.length, MSG, 0, MSG.length, prop));
        byte[] other = "hello eve".getBytes(StandardCharsets.UTF_8);
        // An untouched MIC over a different message also fails.
        assertMajor(GSSException.BAD_MIC, () -> acc.verifyMIC(mic, 0, mic.length, other, 0, other.length, prop));
        // a token sent back to its sender fails the direction check
        assertMajor(GSSException.DEFECTIVE_TOKEN, () -> init.unwrap(wrapped, 0, wrapped.length, prop));
        init.dispose();
        acc.dispose();
    }

    @Test
    void establishmentFailures() throws Exception {
        // eve's self-signed chain is not trusted by the PStore
        Subject eve = new Subject(false, Set.of(),
            Set.of((Object) Arrays.asList(p12.getCertificateChain("eve")).toArray(new X509Certificate[1])),
            Set.of((PrivateKey) p12.getKey("eve", "secret".toCharArray())));
        // The initiator sends eve's request without complaint; the acceptor then rejects the
        // untrusted chain.
        byte[] req = initiator(eve, "bob").initSecContext(new byte[0], 0, 0);
        GSSContext acc = acceptor(bob);
        assertMajor(GSSException.DEFECTIVE_CREDENTIAL, () -> acc.acceptSecContext(req, 0, req.length));
        // alice asks for carol, bob answers
        byte[] toCarol = initiator(alice, "carol").initSecContext(new byte[0], 0, 0);
        GSSContext acc2 = acceptor(bob);
        // The request names carol but the acceptor is bob, so acceptance fails and the context
        // stays unestablished.
        assertMajor(GSSException.BAD_NAME, () -> acc2.acceptSecContext(toCarol, 0, toCarol.length));
        assertFalse(acc2.isEstablished());
        // a name that is no X.500 common name
        assertMajor(GSSException.BAD_NAME, () -> MANAGER.createName("alice,bob", GSSName.NT_USER_NAME));
        // A comma is refused in both user and host-based service names.
        assertMajor(GSSException.BAD_NAME, () -> MANAGER.createName("svc,host", GSSName.NT_HOSTBASED_SERVICE));
        // no key and chain in the Subject, or a credential of another name
        Subject none = new Subject();
        assertMajor(GSSException.NO_CRED, () -> acceptor(none));
        // alice's Subject has no credential for bob's name, so asking for one gives NO_CRED.
        assertMajor(GSSException.NO_CRED, () -> as(alice,
            () -> MANAGER.createCredential(MANAGER.createName("bob", GSSName.NT_USER_NAME), 0, GSSManagerImpl.Spkm_1, GSSCredential.INITIATE_ONLY)));
    }
}
