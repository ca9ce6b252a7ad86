/*
 * Runs the library's jobs one after another in a single main method and prints each outcome:
 * permission collections, turning an in-memory ACL into Java permissions, updateable policies and
 * permission processors, access checks, certificate trust and the protected store, JAAS password
 * login, SPKM token encoding, and an SPKM-1 context between alice and bob. Later sections depend
 * on earlier ones. The MemAcl filled for the conversion also backs the AclPolicy and the access
 * check. The logins run only after the PStore holds the users and keys. The CA certificate is
 * stored through CertUtil before the handshake, and the peer check of that handshake calls the
 * same trust test.
 */
import java.security.AccessControlException;
import java.security.AllPermission;
import java.security.Permission;
import java.security.PrivilegedExceptionAction;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.garnetor.security.AuthResult;
import org.garnetor.security.WASPPrincipal;
import org.garnetor.security.pstore.PStore;
import org.garnetor.security.server.Current;
import org.ixretia.security.perm.AllWSManagePermission;
import org.ixretia.security.perm.DelegateServiceEndpointPermission;
import org.ixretia.security.perm.WASPPermissions;
import org.ixretia.security.perm.WSInvokePermission;
import org.ixretia.security.perm.WSStatePermission;
import org.ixretia.security.policy.AcceptingUpdateablePolicy;
import org.ixretia.security.policy.UpdateablePolicy;
import org.ixretia.security.policy.WASPAccessController;

import com.garnetor.security.CredentialsImpl;
import com.garnetor.security.asn1.Asn1Exception;
import com.garnetor.security.client.PrincipalAuthenticatorImpl;
import com.garnetor.security.spkm.GSSManagerImpl;
import com.garnetor.security.spkm.InitialContextToken;
import com.garnetor.security.spkm.MicHeader;
import com.garnetor.security.spkm.SeqNum;
import com.garnetor.security.spkm.SpkmMic;
import com.garnetor.security.spkm.SpkmSupport;
import com.garnetor.security.util.CertUtil;
import com.ixretia.security.permutil.PermissionAdder;
import com.ixretia.security.permutil.PermissionFactory;
import com.ixretia.security.permutil.RecursivePermissionRemover;
import com.ixretia.security.policy.Acl2JavaAcl;
import com.ixretia.security.policy.AclPolicy;
import com.ixretia.security.policy.MemAcl;
import com.ixretia.security.policy.PolicyAccessController;

/**
 * Shows the jobs of the library on input of its own and prints what it did.
 * test.p12 holds a CA, and the keys and chains of alice and bob signed by it.
 * The in-memory Acl and the policy kept in it (MemAcl, AclPolicy) are the caller's part.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // permissions and their collections
        WASPPermissions perms = new WASPPermissions();
        // The collection holds this exact name and action, and the first asked permission is built
        // the same way.
        perms.add(new WSInvokePermission("NamedQueries", "queryType1"));
        // The name is a comma-separated list of endpoint patterns; the second asked permission
        // names a single endpoint and is compared against this list.
        perms.add(new DelegateServiceEndpointPermission("org.ixretia.*, http://host.example/*"));
        // Built through the factory from a class name. The name is "*" and the only action is
        // "get", so asked[2] ("Echo", "get") and asked[3] ("Echo", "stop") differ only in their
        // action.
        perms.add(PermissionFactory.createPermission("org.ixretia.security.perm.WSStatePermission", "*", "get"));
        Permission[] asked = {new WSInvokePermission("NamedQueries", "queryType1"),
            new DelegateServiceEndpointPermission("org.ixretia.Echo"),
            new WSStatePermission("Echo", "get"), new WSStatePermission("Echo", "stop")};
        // Prints each asked permission together with the result of implies, in array order.
        for (int i = 0; i < asked.length; i++)
            System.out.println("permissions: " + asked[i] + " -> " + perms.implies(asked[i]));
        // After this addition only asked[3] is checked again, so the output shows what
        // AllWSManagePermission changes for the "stop" action.
        perms.add(new AllWSManagePermission());
        System.out.println("permissions: after AllWSManagePermission " + asked[3] + " -> " + perms.implies(asked[3]));

        // ACL conversion
        MemAcl acl = new MemAcl();
        // Grants the principal of class WASPPrincipal named alice the role admin; the actions are
        // null.
        acl.grant(WASPPrincipal.class.getName(), "alice").perm("org.ixretia.security.perm.WASPRole", "admin", null);
        // Gives the role, not the user, invoke rights on svc, so at this point alice reaches
        // svc.get only through her role.
        acl.role("admin").perm(WSInvokePermission.class.getName(), "svc", "get,put");
        WASPPrincipal alice = new WASPPrincipal("alice"), bob = new WASPPrincipal("bob");
        Permission get = new WSInvokePermission("svc", "get");
        java.security.Permissions filled = new java.security.Permissions();
        // Expands alice's grants, including those of her role, into the plain Java Permissions
        // collection that the print below queries.
        new Acl2JavaAcl(acl).fillPermissions(alice, filled, true);
        System.out.println("acl: alice may invoke svc.get through role admin: " + filled.implies(get));

        // updateable policies and permission processors
        UpdateablePolicy accepting = UpdateablePolicy.initSingleton(
            Map.of(UpdateablePolicy.WASP_POLICY_IMPL, AcceptingUpdateablePolicy.class.getName()));
        // getPermissions is asked with null arguments and checked against AllPermission.
        System.out.println("policy: " + accepting.getClass().getSimpleName() + " grants all: "
            + accepting.getPermissions(null, null).implies(new AllPermission()));
        // Wraps the same MemAcl that holds alice's grants, so both processors below act on it.
        UpdateablePolicy aclPolicy = new AclPolicy(acl);
        // Gives bob svc.get. The print after the next step shows whether removing the permission
        // from alice recursively leaves bob's grant in place.
        new PermissionAdder().process(aclPolicy, null, bob, get);
        new RecursivePermissionRemover().process(aclPolicy, null, alice, get);
        System.out.println("processors: bob holds svc.get after the recursive removal: "
            + aclPolicy.getPrincipalPermissions(null, bob).implies(get));

        // access control
        acl.grant(WASPPrincipal.class.getName(), "alice").perm(WSInvokePermission.class.getName(), "svc", "get");
        // Selects the Current provider class and must be set before Current.getInstance is first
        // called.
        System.setProperty("current.server.provider", "org.garnetor.security.server.CurrentImpl");
        // Not read-only, with alice as the only principal and no credentials.
        final Subject subject = new Subject(false, Set.of(alice), Set.of(), Set.of());
        // The lambda hands this subject over as the received credentials.
        Current.getInstance().setReceivedCredentials(() -> subject);
        // Nothing catches a denial here, so it would end main; the next line prints only when the
        // AclPolicy grants svc.get.
        new PolicyAccessController(aclPolicy).checkPermission(subject, get);
        System.out.println("access: the acl policy lets alice invoke svc.get");
        try {
            // Goes through WASPAccessController instead of the AclPolicy. A denial is caught and
            // printed, and the run goes on.
            WASPAccessController.checkPermission(get);
        } catch (AccessControlException e) {
            System.out.println("access: the JVM policy (JAASAccessController) denies alice: " + e.getMessage());
        }

        // protected store: a trusted certificate, a user and a key under its password
        java.security.KeyStore p12 = java.security.KeyStore.getInstance("PKCS12");
        // Loads the PKCS#12 file from the classpath; the same password opens it and its keys
        // below.
        p12.load(Example.class.getResourceAsStream("/test.p12"), "secret".toCharArray());
        // chain[0] is alice's certificate and chain[1] is the CA certificate that signed it.
        Certificate[] chain = p12.getCertificateChain("alice");
        System.out.println("store: chain of alice trusted: " + CertUtil.IsCertChainTrusted(chain));
        // Stores the CA certificate, then runs the same trust check again to show the change.
        CertUtil.StoreX509Certificate((X509Certificate) chain[1]);
        System.out.println("store: chain of alice trusted after storing CN=CA: " + CertUtil.IsCertChainTrusted(chain));
        PStore pstore = PStore.getInstance("");
        // The login module accepts a user only when the user store holds the name with this
        // "password" property.
        pstore.getUserStore().setUserProperty("alice", "password", "pw");
        // The key is stored under the user's password because the login module opens it with the
        // password typed at login.
        pstore.getKeyStore().setKeyEntry("alice", "pw", p12.getKey("alice", "secret".toCharArray()), chain);
        System.out.println("store: key of alice: " + pstore.getKeyStore().getKey("alice", "pw").getAlgorithm());

        // authentication through the JAAS "Credentials" entry of jaas.config
        System.setProperty("java.security.auth.login.config", Example.class.getResource("/jaas.config").toString());
        PrincipalAuthenticatorImpl auth = new PrincipalAuthenticatorImpl();
        AuthResult good = auth.authenticate("alice", "pw".getBytes("UTF-8"));
        System.out.println("authentication: good password: " + good.resultCode + " "
            + ((CredentialsImpl) good.creds).getSubject().getPrincipals().iterator().next());
        System.out.println("authentication: wrong password: " + auth.authenticate("alice", "bad".getBytes("UTF-8")).resultCode);

        // an SPKM token in DER, decoded back, and a damaged one
        MicHeader header = new MicHeader(new byte[] {1, 2, 3, 4}, "HmacMD5", null, new SeqNum(7, true));
        byte[] der = new InitialContextToken(new SpkmMic(header, new byte[] {9})).encode();
        InitialContextToken back = new InitialContextToken(der);
        // tokenTypes is indexed by the inner contents type that was read back.
        System.out.println("spkm: " + SpkmSupport.tokenTypes[back.getInnerContentsType()] + " of " + der.length
            + " DER bytes: " + back.getMic().getMicHeader().getAlgName() + ", seq " + back.getMic().getMicHeader().getSndSeq().getNum());
        try {
            // Cuts the last byte off the DER token; the catch prints the Asn1Exception if decoding
            // rejects it.
            new InitialContextToken(java.util.Arrays.copyOf(der, der.length - 1));
        } catch (Asn1Exception e) {
            System.out.println("spkm: truncated token rejected: " + e.getMessage());
        }

        // an SPKM-1 security context between alice and bob, logged in as above
        pstore.getUserStore().setUserProperty("bob", "password", "pw");
        // Bob is registered the same way as alice so that his login also puts a key and a chain
        // into his subject.
        pstore.getKeyStore().setKeyEntry("bob", "pw", p12.getKey("bob", "secret".toCharArray()), p12.getCertificateChain("bob"));
        Subject aliceSubject = ((CredentialsImpl) good.creds).getSubject();
        Subject bobSubject = ((CredentialsImpl) auth.authenticate("bob", "pw".getBytes("UTF-8")).creds).getSubject();
        GSSManager gss = new GSSManagerImpl();
        // The context is created inside Subject.doAs with alice's subject, so the default
        // credential made for a null credential is built while her subject is current.
        GSSContext init = Subject.doAs(aliceSubject, (PrivilegedExceptionAction<GSSContext>) () ->
            gss.createContext(gss.createName("bob", GSSName.NT_USER_NAME), null, null, GSSContext.DEFAULT_LIFETIME));
        GSSContext acc = Subject.doAs(bobSubject, (PrivilegedExceptionAction<GSSContext>) () -> gss.createContext((GSSCredential) null));
        // On the first call the initiator ignores its input, so an empty buffer is enough.
        byte[] token = init.initSecContext(new byte[0], 0, 0);      // SPKM-REQ
        token = acc.acceptSecContext(token, 0, token.length);       // SPKM-REP-TI
        token = init.initSecContext(token, 0, token.length);        // SPKM-REP-IT (mutual authentication)
        // The acceptor's reply to SPKM-REP-IT is null, so it is not kept.
        acc.acceptSecContext(token, 0, token.length);
        System.out.println("gss: " + acc.getSrcName() + " -> " + acc.getTargName() + " established: " + (init.isEstablished() && acc.isEstablished()));
        // QOP 0, privacy requested. wrap and unwrap overwrite the privacy flag with what they
        // actually did.
        MessageProp prop = new MessageProp(0, true);
        // Wraps all 9 bytes of "hello bob".
        byte[] wrapped = init.wrap("hello bob".getBytes("UTF-8"), 0, 9, prop);
        System.out.println("gss: bob unwraps \"" + new String(acc.unwrap(wrapped, 0, wrapped.length, prop), "UTF-8") + "\" encrypted: " + prop.getPrivacy());
        byte[] mic = acc.getMIC(wrapped, 0, wrapped.length, prop);
        // verifyMIC returns normally only when the checksum and the direction flag match;
        // otherwise it throws.
        init.verifyMIC(mic, 0, mic.length, wrapped, 0, wrapped.length, prop);
        System.out.println("gss: alice verified bob's MIC over the wrapped token");
        // Flips the low bit of the last byte. The checksum covers the header and the data and is
        // compared exactly, so unwrap has to fail the comparison or the decoding.
        wrapped[wrapped.length - 1] ^= 1;
        try {
            acc.unwrap(wrapped, 0, wrapped.length, prop);
        } catch (GSSException e) {
            System.out.println("gss: a tampered token is rejected: " + e.getMessage());
        }
    }
}
