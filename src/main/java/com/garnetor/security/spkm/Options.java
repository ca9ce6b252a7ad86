/*
 * Holds the context flags as a two-byte bit string: the building constructors leave the first byte
 * zero, and the second byte carries the seven single-bit masks below. Each get/set pair tests,
 * sets or clears one mask in contents[1] and leaves the other bits as they were. The decoding
 * constructors replace contents with the decoded bytes, so the accessors expect at least two of
 * them.
 */
package com.garnetor.security.spkm;

import com.garnetor.security.asn1.Asn1Exception;
import com.garnetor.security.asn1.BitString;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class Options extends BitString {
    public static final byte DELEGATION = (byte) 0x01;
    public static final byte MUTUAL = (byte) 0x02;
    public static final byte REPLAY_DET = (byte) 0x04;
    public static final byte SEQUENCE = (byte) 0x08;
    public static final byte CONF = (byte) 0x10;
    public static final byte INTEG = (byte) 0x20;
    public static final byte TARGET_CERTIF_REQ = (byte) 0x40;

    public Options() {
        contents = new byte [2];
        contents[1] = (byte) 0x00;
        contents[0] = (byte) 0x00;
    }

    /**
     * The argument becomes the flag byte directly. For example, MUTUAL | CONF gives contents[1] =
     * 0x12, for which getMutualState and getConfState are true and the rest false.
     */
    public Options(byte options) {
        contents = new byte [2];
        contents[0] = (byte) 0x00;
        contents[1] = options;
    }

    public Options(byte[] encoded) throws Asn1Exception {
        ByteArrayInputStream bin = new ByteArrayInputStream(encoded);
        init(bin);
    }

    public Options(InputStream encoded) throws Asn1Exception {
        init(encoded);
    }
    
    private void init(InputStream encoded) throws Asn1Exception {
        doDecode(encoded);
    }

    public boolean getDelegationState() {
    	// A flag reads true only when its mask bit is set; other set bits do not change the
    	// result.
    	return ((contents[1] & DELEGATION) == DELEGATION);
    }

    public void setDelegationState(boolean state) {
    	if (state) {
	    contents[1] |= DELEGATION;
    	} else {
    		// Masking with the complement clears only this bit. With contents[1] = 0x12, clearing
    		// DELEGATION (mask 0xFE) leaves 0x12, while clearing MUTUAL leaves 0x10.
    		contents[1] &= (byte) ~DELEGATION;
    	}
    }
    
    public boolean getMutualState() {
    	return ((contents[1] & MUTUAL) == MUTUAL);
    }

    public void setMutualState(boolean state) {
    	if (state) {
	    contents[1] |= MUTUAL;
    	} else {
    		contents[1] &= (byte) ~MUTUAL;
    	}
    }
    
    public boolean getReplayDetState() {
    	return ((contents[1] & REPLAY_DET) == REPLAY_DET);
    }

    public void setReplayDetState(boolean state) {
    	if (state) {
	    contents[1] |= REPLAY_DET;
    	} else {
    		contents[1] &= (byte) ~REPLAY_DET;
    	}
    }
    
    public boolean getSequenceState() {
    	return ((contents[1] & SEQUENCE) == SEQUENCE);
    }

    public void setSequenceState(boolean state) {
    	if (state) {
	    contents[1] |= SEQUENCE;
    	} else {
    		contents[1] &= (byte) ~SEQUENCE;
    	}
    }

    public boolean getConfState() {
    	return ((contents[1] & CONF) == CONF);
    }

    public void setConfState(boolean state) {
    	if (state) {
	    contents[1] |= CONF;
    	} else {
    		contents[1] &= (byte) ~CONF;
    	}
    }
    
    public boolean getIntegState() {
    	return ((contents[1] & INTEG) == INTEG);
    }

    public void setIntegState(boolean state) {
    	if (state) {
	    contents[1] |= INTEG;
    	} else {
    		contents[1] &= (byte) ~INTEG;
    	}
    }
    
    public boolean getTargetCertifDataRequired() {
    	return ((contents[1] & TARGET_CERTIF_REQ) == TARGET_CERTIF_REQ);
    }

    public void setTargetCertifDataRequired(boolean state) {
    	if (state) {
	    contents[1] |= TARGET_CERTIF_REQ;
    	} else {
    		contents[1] &= (byte) ~TARGET_CERTIF_REQ;
    	}
    }
}
