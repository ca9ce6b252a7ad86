/*
 * Builds and parses an application-class token with tag 0, holding a fixed mechanism Oid followed
 * by one inner token wrapped in a context-specific tag equal to that token's TYPE_ constant. Each
 * building constructor calls the no-arg constructor first, so the Oid is component 0 and the
 * tagged inner token is component 1. The decoding constructors go through init, which checks the
 * outer class and tag and then switches on the inner tag. It re-parses the inner bytes into the
 * matching Spkm* class and stores the result in innerContextToken for the typed getters.
 */
package com.garnetor.security.spkm;

import com.garnetor.security.asn1.Asn1;
import com.garnetor.security.asn1.Asn1Exception;
import com.garnetor.security.asn1.Explicit;
import com.garnetor.security.asn1.Implicit;
import com.garnetor.security.asn1.Oid;
import com.garnetor.security.asn1.Sequence;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class InitialContextToken extends Explicit {
    /**
     * Tag numbers of the context-specific wrapper around the inner token; init maps each value
     * back to its Spkm* class, so the values must stay distinct and in step with the switch there.
     */
    public static final int TYPE_SPKM_REQ = 0;
    public static final int TYPE_SPKM_REP_TI = 1;
    public static final int TYPE_SPKM_REP_IT = 2;
    public static final int TYPE_SPKM_ERROR = 3;
    public static final int TYPE_SPKM_MIC = 4;
    public static final int TYPE_SPKM_WRAP = 5;
    public static final int TYPE_SPKM_DEL = 6;

    private Oid thisMech;
    /**
     * Set only by init when decoding; the building constructors add the inner token to components
     * but leave this field null, so the typed getters return null on a built token.
     */
    private Sequence innerContextToken;

    public InitialContextToken() {
    	super();
        // Outer tag 0 together with class 64 (0x40) is exactly what init later requires of decoded
        // input.
        tagNum = 0;
        // application class
        classType = 64;
        try {
            thisMech = new Oid("1.3.6.1.5.5.1.1");
        } catch (Asn1Exception e1) {
        }
        addComponent(thisMech);
    }

    public InitialContextToken(SpkmReq req) {
        this();
        // (byte) -128 is 0x80, the context-specific class bits in BER; the tag number is the inner
        // token's type, which init reads back to choose the class, and the six constructors below
        // repeat this with their own type.
        Implicit imp = new Implicit((byte) -128, (byte) InitialContextToken.TYPE_SPKM_REQ);
        imp.addComponent(req);
        addComponent(imp);
    }

    public InitialContextToken(SpkmRepTI repTI) {
        this();
        Implicit imp = new Implicit((byte) -128, (byte) InitialContextToken.TYPE_SPKM_REP_TI);
        imp.addComponent(repTI);
        addComponent(imp);
    }

    public InitialContextToken(SpkmRepIT repIT) {
        this();
        Implicit imp = new Implicit((byte) -128, (byte) InitialContextToken.TYPE_SPKM_REP_IT);
        imp.addComponent(repIT);
        addComponent(imp);
    }

    public InitialContextToken(SpkmError error) {
        this();
        Implicit imp = new Implicit((byte) -128, (byte) InitialContextToken.TYPE_SPKM_ERROR);
        imp.addComponent(error);
        addComponent(imp);
    }

    public InitialContextToken(SpkmMic mic) {
        this();
        Implicit imp = new Implicit((byte) -128, (byte) InitialContextToken.TYPE_SPKM_MIC);
        imp.addComponent(mic);
        addComponent(imp);
    }

    public InitialContextToken(SpkmWrap wrap) {
        this();
        Implicit imp = new Implicit((byte) -128, (byte) InitialContextToken.TYPE_SPKM_WRAP);
        imp.addComponent(wrap);
        addComponent(imp);
    }

    public InitialContextToken(SpkmDel del) {
        this();
        Implicit imp = new Implicit((byte) -128, (byte) InitialContextToken.TYPE_SPKM_DEL);
        imp.addComponent(del);
        addComponent(imp);
    }

    /**
     * Decoding constructors do not call this(), so the tag, class and components come only from
     * the parsed bytes.
     */
    public InitialContextToken(byte[] encoded) throws Asn1Exception {
        ByteArrayInputStream bin = new ByteArrayInputStream(encoded);
        init(bin);
    }

    public InitialContextToken(InputStream encoded) throws Asn1Exception {
        init(encoded);
    }

    private void init(InputStream encoded) throws Asn1Exception {
        // doDecode fills classType, tagNum and components from the stream; the checks below reject
        // anything but application class with tag 0.
        doDecode(encoded);
        if (classType != 64) {
            throw new Asn1Exception("Invalid class type");
        }
        if (tagNum != InitialContextToken.TYPE_SPKM_REQ) {
            throw new Asn1Exception("Invalid tag number");
        }
        // Components are read by position: index 0 must be the Oid and index 1 the tagged inner
        // token, otherwise the casts throw ClassCastException.
        thisMech = (Oid) components.get(0);
        Asn1 seq = (Asn1) components.get(1);
        // Re-encoding the tagged component hands each Spkm* constructor its complete bytes; for
        // example, an inner tag of 3 yields an SpkmError, and any tag outside 0 to 6 is rejected.
        switch(seq.getTagNumber()) {
            case InitialContextToken.TYPE_SPKM_REQ:
                innerContextToken = new SpkmReq(seq.encode());
                break;
            case InitialContextToken.TYPE_SPKM_REP_TI:
                innerContextToken = new SpkmRepTI(seq.encode());
                break;
            case InitialContextToken.TYPE_SPKM_REP_IT:
                innerContextToken = new SpkmRepIT(seq.encode());
                break;
            case InitialContextToken.TYPE_SPKM_ERROR:
                innerContextToken = new SpkmError(seq.encode());
                break;
            case InitialContextToken.TYPE_SPKM_MIC:
                innerContextToken = new SpkmMic(seq.encode());
                break;
            case InitialContextToken.TYPE_SPKM_WRAP:
                innerContextToken = new SpkmWrap(seq.encode());
                break;
            case InitialContextToken.TYPE_SPKM_DEL:
                innerContextToken = new SpkmDel(seq.encode());
                break;
            default:
                throw new Asn1Exception("Invalid tag number");
        }
    }

    public Oid getThisMech() {
        return thisMech;
    }

    /**
     * Reads the tag straight from component 1, so it works for built and decoded tokens alike; on
     * a decoded token, call it first to pick the getter below, since a mismatched getter fails its
     * cast with ClassCastException.
     */
    public int getInnerContentsType() {
        return ((Asn1) components.get(1)).getTagNumber();
    }

    public SpkmReq getReq() {
        return (SpkmReq) innerContextToken;
    }

    public SpkmRepTI getRepTI() {
        return (SpkmRepTI) innerContextToken;
    }

    public SpkmRepIT getRepIT() {
        return (SpkmRepIT) innerContextToken;
    }

    public SpkmError getError() {
        return (SpkmError) innerContextToken;
    }

    public SpkmMic getMic() {
        return (SpkmMic) innerContextToken;
    }

    public SpkmWrap getWrap() {
        return (SpkmWrap) innerContextToken;
    }

    public SpkmDel getDel() {
        return (SpkmDel) innerContextToken;
    }
}
