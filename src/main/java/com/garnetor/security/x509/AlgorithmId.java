package com.garnetor.security.x509;

import com.garnetor.security.asn1.Asn1;
import com.garnetor.security.asn1.Asn1Exception;
import com.garnetor.security.asn1.Null;
import com.garnetor.security.asn1.Oid;
import com.garnetor.security.asn1.Sequence;
import com.garnetor.security.util.OID;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AlgorithmParameters;

/**
 * Represents the X.509 <code>AlgorithmIdentifier</code> type: the OID of
 * an algorithm and its optional parameters.
 */
public class AlgorithmId extends Sequence {
    private String oid;
    private AlgorithmParameters params;

    /**
     * Constructs an algorithm id without parameters.
     */
    public AlgorithmId(String oid) throws Asn1Exception {
        this(oid, null);
    }

    /**
     * Constructs an algorithm id of the given OID and parameters
     * (none when <code>params</code> is null).
     */
    public AlgorithmId(String oid, AlgorithmParameters params) throws Asn1Exception {
        addComponent(new Oid(oid));
        this.oid = oid;
        if (params != null) {
            try {
                addComponent(Asn1.decode(new ByteArrayInputStream(params.getEncoded())));
            } catch (IOException e) {
                throw new Asn1Exception(e.getMessage());
            }
            this.params = params;
        }
    }

    public AlgorithmId(byte[] encoded) throws Asn1Exception {
        ByteArrayInputStream bin = new ByteArrayInputStream(encoded);
        init(bin);
    }

    public AlgorithmId(InputStream encoded) throws Asn1Exception {
        init(encoded);
    }

    private void init(InputStream encoded) throws Asn1Exception {
        doDecode(encoded);
        oid = ((Oid) components.get(0)).toString();
        if (components.size() == 1 || components.get(1) instanceof Null) {
            return;
        }
        String name = OID.getAlgName(oid);
        try {
            params = AlgorithmParameters.getInstance(name == null ? oid : name);
            params.init(((Asn1) components.get(1)).encode());
        } catch (Exception e) {
            throw new Asn1Exception("Invalid parameters of " + oid + ": " + e.getMessage());
        }
    }

    /**
     * Returns the OID of the algorithm, in its dotted form.
     */
    public String getOid() {
        return oid;
    }

    /**
     * Returns the parameters, null if there are none.
     */
    public AlgorithmParameters getParams() {
        return params;
    }
}
