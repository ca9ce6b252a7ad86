/*
 * Models a SEQUENCE with these parts in order: an optional channel identifier string, an optional
 * sequence-number INTEGER, the options, the confidentiality algorithms, the integrity algorithms
 * and the one-way-function algorithms. The confidentiality slot is always encoded, either as Algs
 * under tag [0] or as a NULL under tag [1]. Decoding walks the components with one index, and the
 * two optional leading fields are recognised by their runtime type.
 */
package com.garnetor.security.spkm;

import com.garnetor.security.asn1.Asn1;
import com.garnetor.security.asn1.Asn1Exception;
import com.garnetor.security.asn1.Asn1String;
import com.garnetor.security.asn1.Implicit;
import com.garnetor.security.asn1.Null;
import com.garnetor.security.asn1.Sequence;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;

public class ContextData extends Sequence {
    private byte[] channelId;
    private BigInteger seqNumber;
    private Options options;
    private Algs confAlgs;
    private Algs intgAlgs;
    private Algs owfAlgs;
    
    public ContextData(byte[] channelId, BigInteger seqNumber, Options options,
                       Algs confAlgs, Algs intgAlgs, Algs owfAlgs) {
        this.channelId  =  channelId;
        // A null channel id or sequence number is left out of the encoding. The decoder then sees
        // the next component in that position.
        if (channelId != null) {
            addComponent(new Asn1String(this.channelId));
        }
        this.seqNumber  =  seqNumber;
        if (seqNumber != null) {
            addComponent(new com.garnetor.security.asn1.Integer(this.seqNumber));
        }
        this.options = options;
        // The options, intgAlgs and owfAlgs are added unconditionally, so the decoder expects them
        // at fixed positions after the optional fields.
        addComponent(this.options);

        this.confAlgs = confAlgs;
        // A null confAlgs is written as [1] NULL, so the slot still exists, and init turns tag 1
        // back into null.
        if (confAlgs == null) {
            Implicit imp = new Implicit((byte)0x80, (byte)0x01);;
            imp.addComponent(new Null());
            addComponent(imp);
        } else {
            Implicit imp = new Implicit((byte)0x80, (byte)0x00);;
            imp.addComponent(this.confAlgs);
            addComponent(imp);
        }
        this.intgAlgs = intgAlgs;
        addComponent(this.intgAlgs);

        this.owfAlgs = owfAlgs;
        addComponent(this.owfAlgs);
    }
    
    public ContextData(byte[] channelId, long seqNumber, Options options,
                       Algs confAlgs, Algs intgAlgs, Algs owfAlgs) {
        // The long is widened to a BigInteger. For example, 7 becomes BigInteger 7, and the result
        // encodes the same as the BigInteger constructor.
        this(channelId, BigInteger.valueOf(seqNumber), options,
                          confAlgs, intgAlgs, owfAlgs);
    }
    
    public ContextData(byte[] encoded) throws Asn1Exception {
        ByteArrayInputStream bin = new ByteArrayInputStream(encoded);
        init(bin);
    }
    
    public ContextData(InputStream encoded) throws Asn1Exception {
        init(encoded);
    }
    
    private void init(InputStream encoded) throws Asn1Exception {
        doDecode(encoded);
        
        int i = 0;

        // optional fields: only advance when the component has the expected type
        try {
            // The cast comes before i++, so a ClassCastException leaves the index unchanged. For
            // example, if component 0 is an Integer, channelId stays null and the next check tests
            // that same component.
            Asn1String oStr = (Asn1String)components.get(i);
            i++;
            channelId = oStr.getBytes();
        } catch (ClassCastException e) {}

        try {
            com.garnetor.security.asn1.Integer aInt = (com.garnetor.security.asn1.Integer)components.get(i);
            i++;
            seqNumber = aInt.getBigInt();
        } catch (ClassCastException e) {}

        // The options are re-encoded and then parsed by the Options byte constructor.
        options = new Options(((Asn1)components.get(i++)).encode());

        Asn1 confA = (Asn1)components.get(i++);
        // The tag number picks the case: 0 means Algs are present, 1 means the NULL placeholder,
        // and any other tag is rejected.
        if (confA.getTagNumber() == 0x00) {
            confAlgs = new Algs(confA.encode());
        } else if (confA.getTagNumber() == 0x01) {
            confAlgs = null;
        } else {
            throw new Asn1Exception("Invalid tag number");
        }
        
        intgAlgs = new Algs(((Asn1)components.get(i++)).encode());
        // The one-way-function algorithms are the last component read. Any components after it are
        // ignored.
        owfAlgs = new Algs(((Asn1)components.get(i)).encode());
    }
    
    public byte[] getChannelId() {
        return channelId;
    }
    
    public BigInteger getSeqNumber() {
        return seqNumber;
    }
    
    public long getSeqNumberLong() {
        // The value is narrowed with BigInteger.longValue, which keeps only the low 64 bits of the
        // number. seqNumber is null when the field was omitted.
        return seqNumber.longValue();
    }
    
    public Options getOptions() {
        return options;
    }

    public Algs getConfAlgs() {
        return confAlgs;
    }

    public Algs getIntgAlgs() {
        return intgAlgs;
    }

    public Algs getOWFAlgs() {
        return owfAlgs;
    }
    
}
