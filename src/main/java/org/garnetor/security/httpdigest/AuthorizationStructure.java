package org.garnetor.security.httpdigest;

/**
 * The Authorization of an HTTP Digest request, handed to the login modules
 * through HttpDigestAuthorizationCallback.
 */
public class AuthorizationStructure {
}
