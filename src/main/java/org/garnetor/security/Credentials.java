package org.garnetor.security;

/**
 * Credentials of an authenticated principal, made by a PrincipalAuthenticator.
 */
public interface Credentials {
}
