/*
 * Open (PENDING) or done (RESOLVED); audit events store it by name.
 */
package access.audit;

public enum AuditStatus {
    PENDING, RESOLVED
}
