/*
 * One audit log entry of an organization: which user acted (id and name), on what target, when,
 * and in which category. The status separates open work (PENDING) from done work, and resolvedAt
 * records when an entry was resolved. For a pending change request, the Manage id lets
 * ChangeRequestReconciler see whether it is still open. It has getters only, so JPA fills its
 * fields from the database.
 */
package access.audit;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;

import java.time.Instant;

@Entity(name = "audit_events")
public class AuditEvent {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long organizationId;

    private Instant createdAt;

    private Long actorUserId;

    private String actorName;

    private String targetName;

    /**
     * Stored by constant name, so renaming a constant strands rows already written.
     */
    @Enumerated(EnumType.STRING)
    private AuditCategory category;

    @Enumerated(EnumType.STRING)
    private AuditStatus status;

    private Instant resolvedAt;

    // The Manage change request that a PENDING event waits for.
    private String changeRequestId;

    public Long getId() {
        return id;
    }

    public Long getOrganizationId() {
        return organizationId;
    }

    public Instant getCreatedAt() {
        return createdAt;
    }

    public Long getActorUserId() {
        return actorUserId;
    }

    public String getActorName() {
        return actorName;
    }

    public String getTargetName() {
        return targetName;
    }

    public AuditCategory getCategory() {
        return category;
    }

    public AuditStatus getStatus() {
        return status;
    }

    public Instant getResolvedAt() {
        return resolvedAt;
    }

    public String getChangeRequestId() {
        return changeRequestId;
    }
}
