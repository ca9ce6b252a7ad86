/*
 * Converts password strings to UTF-8 bytes and back, and reports a fixed type name, description
 * and accepted class (String). Callers can use the constructor or the shared instance from
 * getInstance().
 */
package com.garnetor.security.pstore;

import java.io.UnsupportedEncodingException;

import org.garnetor.security.pstore.PropertySerializer;
import org.garnetor.security.util.RuntimeWrappedException;

/**
 * The simple password serializer
 *
 */
public class PasswordPropertySerializer implements PropertySerializer {

 // a static instance
    private static PropertySerializer singleton = null;
    // a static Type name
    private static final String TYPE_NAME = "application/password";

 public PasswordPropertySerializer() {
 }

 public static PropertySerializer getInstance() {
    // The shared instance is created on the first call and returned on every later call.
    if ( singleton == null ) {
      singleton = new PasswordPropertySerializer();
    }
    return  singleton;
 }

 public byte[] encode(Object property) {
     try {
       // A null property encodes to null, and a non-String property fails the cast with
       // ClassCastException.
       return property==null?null:((String)property).getBytes("UTF-8");
     } catch (UnsupportedEncodingException ex) {
     // The checked exception is wrapped so that encode need not declare it.
     throw new RuntimeWrappedException("UTF-8 encoding exception",ex);
     }
    }

    public Object decode(byte[] encoded) {
     // Null bytes decode to an empty string, so a null encoded by encode comes back as "" rather
     // than null.
     if (encoded==null) return "";
     try {
       return new String(encoded, "UTF-8");
     } catch (UnsupportedEncodingException ex) {
     throw new RuntimeWrappedException("UTF-8 encoding exception",ex);
     }
    }

    public String getPropertyDescription() {
        return "User password";
    }

    public Class getAcceptingClass() {
        return String.class;
    }

    public String getType() {
        return TYPE_NAME;
    }
 }
