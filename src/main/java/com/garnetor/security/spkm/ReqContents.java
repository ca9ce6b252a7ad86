/*
 * Models the request contents as an ASN.1 Sequence whose components appear in one fixed order:
 * token id 0x0100, context id, protocol version 1, optional timestamp, random source, target name,
 * optional source name tagged [0], request data, optional validity tagged [1], key-establishment
 * algorithm set, then an optional key-establishment request and key-source binding. The field
 * constructor appends components in that order, skips null optional values, and keeps each value
 * in a field. The decoding constructors parse the sequence and walk its components with a running
 * index, telling which optional fields are present by their type or tag.
 */
package com.garnetor.security.spkm;

import com.garnetor.security.asn1.Asn1;
import com.garnetor.security.asn1.Asn1Exception;
import com.garnetor.security.asn1.Asn1String;
import com.garnetor.security.asn1.BitString;
import com.garnetor.security.asn1.Implicit;
import com.garnetor.security.asn1.Sequence;
import com.garnetor.security.asn1.UTCTime;
import com.garnetor.security.x509.Validity;
import com.garnetor.security.x509.X500Name;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class ReqContents extends Sequence {
    /**
     * Fixed at 0x0100 (256); decoding rejects any other value.
     */
    private int tokId = 0x0100;
    private byte[] contextId;
    /**
     * Protocol version; decoding checks only the first byte and requires it to be 1.
     */
    private byte[] pvno = { 1 };
    private UTCTime timestamp;
    private byte[] randSrc;
    private X500Name targName;
    private X500Name srcName;
    private ContextData reqData;
    private Validity validity;
    private Algs keyEstbSet;
    private byte[] keyEstbReq;
    private byte[] keySrcBind;

    public ReqContents(byte[] contextId, UTCTime timestamp, byte[] randSrc,
                       X500Name targName, X500Name srcName,
                       ContextData reqData, Validity validity,
                       Algs keyEstbSet, byte[] keyEstbReq, byte[] keySrcBind) {
        // The order of these addComponent calls defines the layout that init reads back by
        // position, so reordering them breaks decoding.
        addComponent(new com.garnetor.security.asn1.Integer(tokId));
        this.contextId = contextId;
        addComponent(new BitString(this.contextId));
        addComponent(new BitString(pvno));
        this.timestamp = timestamp;
        if (timestamp != null) {
            addComponent(timestamp);
        }
        this.randSrc = randSrc;
        addComponent(new BitString(this.randSrc));
        this.targName = targName;
        addComponent(this.targName);
        this.srcName = srcName;
        if (srcName != null) {
            // Tagged [0] so that init can tell the source name apart from the request data that
            // follows it.
            Implicit imp = new Implicit((byte) -128, (byte) 0);
            imp.addComponent(srcName);
            addComponent(imp);
        }
        this.reqData = reqData;
        addComponent(this.reqData);
        this.validity = validity;
        if (validity != null) {
            Implicit imp = new Implicit((byte) -128, (byte) 1);
            imp.addComponent(validity);
            addComponent(imp);
        }
        this.keyEstbSet = keyEstbSet;
        addComponent(this.keyEstbSet);
	// These two trailing fields are told apart in init only by their types, BitString versus
	// Asn1String.
	this.keyEstbReq = keyEstbReq;
	if (keyEstbReq != null) {
            addComponent(new BitString(this.keyEstbReq));
	}
        this.keySrcBind = keySrcBind;
	if (keySrcBind != null) {
            addComponent(new Asn1String(this.keySrcBind));
	}
    }

    public ReqContents(byte[] encoded) throws Asn1Exception {
        ByteArrayInputStream bin = new ByteArrayInputStream(encoded);
        init(bin);
    }

    public ReqContents(InputStream encoded) throws Asn1Exception {
        init(encoded);
    }

    private void init(InputStream encoded) throws Asn1Exception {
	// i indexes the next component and advances only past fields found present, so each present
	// optional field shifts every later index by one.
	int i = 0;
        doDecode(encoded);
        tokId = ((com.garnetor.security.asn1.Integer) components.get(i++)).getInt();
	if (tokId != 0x0100)
	    throw new Asn1Exception("Invalid token id");
        contextId = ((BitString) components.get(i++)).getBytes();
        pvno = ((BitString) components.get(i++)).getBytes();
	if (pvno[0] != 1)
	    throw new Asn1Exception("Invalid protocol version");
	// When no timestamp is present the cast fails; the exception is caught and i stays put, so the
	// same component is then read as randSrc.
	try {
	    timestamp = (UTCTime) components.get(i);
	    i++;
        } catch (ClassCastException e) {}
        randSrc = ((BitString) components.get(i++)).getBytes();
        targName = new X500Name(((Asn1) components.get(i++)).encode());
	// A tag of 0 marks the optional source name; any other tag means this component is the request
	// data.
	Asn1 comp = (Asn1) components.get(i);
	if (comp.getTagNumber() == 0) {
	    srcName = new X500Name(comp.encode());
	    i++;
	}
        reqData = new ContextData(((Asn1) components.get(i++)).encode());
	comp = (Asn1) components.get(i);
	// A tag of 1 marks the optional validity; otherwise the component is read as the algorithm
	// set.
	if (comp.getTagNumber() == 1) {
	    validity = new Validity(comp.encode());
	    i++;
	}
	keyEstbSet = new Algs(((Asn1) components.get(i++)).encode());
	// Worked count: with no optional field present the sequence holds 7 components and i is 7
	// here, so decoding stops; with all five optional fields present there are 12.
	if (i == components.size())
	    return;
	// If this component is not a BitString, keyEstbReq stays null and the same index is tried as
	// keySrcBind.
	try {
	    keyEstbReq = ((BitString) components.get(i)).getBytes();
	    i++;
	    if (i == components.size())
		return;
	} catch (ClassCastException e) {}
	try {
	    keySrcBind = ((Asn1String) components.get(i)).getBytes();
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

    public byte[] getRandSrc() {
        return randSrc;
    }
   
    public X500Name getTargName() {
        return targName;
    }

    public X500Name getSrcName() {
        return srcName;
    }

    public ContextData getReqData() {
        return reqData;
    }

    public Validity getValidity() {
        return validity;
    }

    public Algs getKeyEstbSet() {
        return keyEstbSet;
    }

    public byte[] getKeyEstbReq() {
        return keyEstbReq;
    }

    public byte[] getKeySrcBind() {
        return keySrcBind;
    }
}
