/*
 * Provider types in Manage; the constant name appears in request paths.
 */
package access.model;

public enum EntityType {
    saml20_idp
}
