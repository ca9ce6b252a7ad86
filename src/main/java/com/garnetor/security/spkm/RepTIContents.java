/*
 * Builds and reads the contents sequence of a reply token in this order: token id, context id,
 * optional version under tag number 0, optional timestamp, target random, optional source name
 * under tag number 1, target name, source random, context data, optional validity under tag number
 * 2, optional key-establishment algorithm and optional key-establishment bit string. The building
 * constructor appends them in that order and drops null optional values. init reads them back by
 * index, recognizing tagged optional parts by tag number and untagged ones by whether the
 * component casts to the expected type.
 */
package com.garnetor.security.spkm;

import com.garnetor.security.asn1.Asn1;
import com.garnetor.security.asn1.Asn1Exception;
import com.garnetor.security.asn1.BitString;
import com.garnetor.security.asn1.Implicit;
import com.garnetor.security.asn1.Primitive;
import com.garnetor.security.asn1.Sequence;
import com.garnetor.security.asn1.UTCTime;
import com.garnetor.security.x509.AlgorithmId;
import com.garnetor.security.x509.Validity;
import com.garnetor.security.x509.X500Name;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class RepTIContents extends Sequence {
    private int tokId = 0x0200;
    private byte[] contextId;
    /**
     * Defaults to a single byte 1, and keeps that value when no version is given to the
     * constructor or found in the encoding.
     */
    private byte[] pvno = { 1 };
    private UTCTime timestamp;
    private byte[] randTarg;
    private byte[] randSrc;
    private X500Name targName;
    private X500Name srcName;
    private ContextData repData;
    private Validity validity;
    private AlgorithmId keyEstbId; 
    private byte[] keyEstbStr;

    public RepTIContents(byte[] contextId, byte[] pvno, UTCTime timestamp,
                         byte[] randTarg, X500Name srcName,
                         X500Name targName, byte[] randSrc,
                         ContextData repData, Validity validity,
                         AlgorithmId keyEstbId, byte[] keyEstbStr) {
        addComponent(new com.garnetor.security.asn1.Integer(tokId));
        this.contextId = contextId;
        addComponent(new BitString(this.contextId));
        if (pvno != null) {
            this.pvno = pvno;
            Implicit imp = new Implicit((byte) -128, (byte) 0);
            imp.addComponent(new BitString(pvno));
            addComponent(imp);
        }
        this.timestamp = timestamp;
        if (timestamp != null) {
            addComponent(timestamp);
        }
        this.randTarg = randTarg;
        addComponent(new BitString(this.randTarg));
        this.srcName = srcName;
        if (srcName != null) {
            Implicit imp = new Implicit((byte) -128, (byte) 1);
            imp.addComponent(srcName);
            addComponent(imp);
        }
        this.targName = targName;
        addComponent(this.targName);
        this.randSrc = randSrc;
        addComponent(new BitString(this.randSrc));
        this.repData = repData;
        addComponent(this.repData);
        this.validity = validity;
        if (validity != null) {
            Implicit imp = new Implicit((byte) -128, (byte) 2);
            imp.addComponent(validity);
            addComponent(imp);
        }
        this.keyEstbId = keyEstbId;
        if (keyEstbId != null) {
            addComponent(this.keyEstbId);
        }
        this.keyEstbStr = keyEstbStr;
        if (keyEstbStr != null) {
            addComponent(new BitString(this.keyEstbStr));
        }
    }

    public RepTIContents(byte[] encoded) throws Asn1Exception {
        ByteArrayInputStream bin = new ByteArrayInputStream(encoded);
        init(bin);
    }

    public RepTIContents(InputStream encoded) throws Asn1Exception {
        init(encoded);
    }

    private void init(InputStream encoded) throws Asn1Exception {
	int i = 0;
        doDecode(encoded);
        tokId = ((com.garnetor.security.asn1.Integer) components.get(i++)).getInt();
	if (tokId != 0x0200)
	    throw new Asn1Exception("Invalid token id");
        contextId = ((BitString) components.get(i++)).getBytes();
	// No size check is made here, because the mandatory fields still to come mean more components
	// must follow; a short sequence fails on the list access.
	Asn1 comp = (Asn1) components.get(i);
	if (comp.getTagNumber() == 0) {
	    byte[] bits = ((Primitive) comp).getBytes();
	    // For instance, three returned bytes yield a two-byte pvno holding the last two.
	    pvno = java.util.Arrays.copyOfRange(bits, 1, bits.length); // without the unused-bits octet
	    i++;
	}
	// The timestamp has no tag, so it is detected by casting. If the component is something else,
	// the exception is swallowed, timestamp stays null and i stays put for randTarg.
	try {
	    timestamp = (UTCTime) components.get(i);
	    i++;
        } catch (ClassCastException e) {}
        randTarg = ((BitString) components.get(i++)).getBytes();
	comp = (Asn1) components.get(i);
	if (comp.getTagNumber() == 1) {
	    srcName = new X500Name(comp.encode());
	    i++;
	}
        // The target name is mandatory and untagged, so it is taken from the next position
        // whatever that element is.
        targName = new X500Name(((Asn1) components.get(i++)).encode());
	randSrc = ((BitString) components.get(i++)).getBytes();
        repData = new ContextData(((Asn1) components.get(i++)).encode());
	// Validity, key-establishment algorithm and key-establishment string are all optional, so the
	// sequence may end right after the context data.
	if (i == components.size())
	    return;
	comp = (Asn1) components.get(i);
	if (comp.getTagNumber() == 2) {
	    validity = new Validity(comp.encode());
	    i++;
	    if (i == components.size())
		return;
	}
	// The algorithm is recognized by being a Sequence. If the next element is the bit string
	// instead, the cast fails, i is not advanced, and the same element is read as keyEstbStr
	// below.
	try {
	    keyEstbId = new AlgorithmId(((Sequence) components.get(i)).encode());
	    i++;
	    if (i == components.size())
		return;
	} catch (ClassCastException e) {}
	try {
	    // A final element of any other type is ignored, and keyEstbStr stays null.
	    keyEstbStr = ((BitString) components.get(i)).getBytes();
	} catch (ClassCastException e) {}
    }

    public byte[] getContextId() {
        return contextId;
    }

    public byte[] getPvno() {
        return pvno;
    }

    public UTCTime getTimestamp() {
        return (timestamp);
    }

    public byte[] getRandTarg() {
        return randTarg;
    }

    public byte[] getRandSrc() {
        return randSrc;
    }
   
    public X500Name getTargName() {
        return targName;
    }

    public X500Name getSrcName() {
        return srcName;
    }

    public ContextData getRepData() {
        return repData;
    }

    public Validity getValidity() {
        return validity;
    }

    public AlgorithmId getKeyEstbId() {
        return keyEstbId;
    }

    public byte[] getKeyEstbStr() {
        return keyEstbStr;
    }
}
