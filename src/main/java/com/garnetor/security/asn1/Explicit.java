package com.garnetor.security.asn1;

/**
 * An explicitly tagged element: a constructed element of the class and
 * tag number set by the subclass, around its components.
 */
public class Explicit extends Constructed {

    public Explicit() {
    }
}
