/*
 * Kinds of audit event, stored by name in AuditEvent.category.
 */
package access.audit;

public enum AuditCategory {
    MEMBERSHIP, INVITATION, CHANGE_REQUEST, PENDING
}
