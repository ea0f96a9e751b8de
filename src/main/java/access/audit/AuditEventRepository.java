/*
 * Spring Data JPA access to audit events, queried per organization over a half-open window where
 * from is inclusive and to is exclusive. search and countByCategory back the audit-log endpoints,
 * resolve moves a single event out of PENDING, and purge deletes old events with a native
 * statement capped at 1000 rows per call.
 */
package access.audit;

import java.time.Instant;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface AuditEventRepository extends JpaRepository<AuditEvent, Long> {

    /**
     * Each optional filter is disabled when its parameter is null; query must arrive lowercased
     * and wrapped in % wildcards, and matches either the target or the actor name. Sorting on id
     * after createdAt keeps ties in a fixed order, so pages neither repeat nor skip rows.
     */
    @Query("""
            SELECT e FROM audit_events e
            WHERE e.organizationId = :organizationId AND e.createdAt >= :from AND e.createdAt < :to
              AND (:actorId IS NULL OR e.actorUserId = :actorId)
              AND (:category IS NULL OR e.category = :category)
              AND (:query IS NULL OR LOWER(e.targetName) LIKE :query OR LOWER(e.actorName) LIKE :query)
            ORDER BY e.createdAt DESC, e.id DESC
            """)
    Page<AuditEvent> search(@Param("organizationId") Long organizationId,
                            @Param("from") Instant from,
                            @Param("to") Instant to,
                            @Param("actorId") Long actorId,
                            @Param("category") AuditCategory category,
                            @Param("query") String query,
                            Pageable pageable);

    /**
     * Returns one [category, count] row per category that has events in the window; categories
     * without events are absent.
     */
    @Query("""
            SELECT e.category, COUNT(e) FROM audit_events e
            WHERE e.organizationId = :organizationId AND e.createdAt >= :from AND e.createdAt < :to
            GROUP BY e.category
            """)
    List<Object[]> countByCategory(@Param("organizationId") Long organizationId,
                                   @Param("from") Instant from,
                                   @Param("to") Instant to);

    /**
     * Query derived from the method name: all events of one organization in the given status.
     */
    List<AuditEvent> findByOrganizationIdAndStatus(Long organizationId, AuditStatus status);

    /**
     * Counts events in the given status with no time limit, as the summary's PENDING total uses
     * it.
     */
    long countByOrganizationIdAndStatus(Long organizationId, AuditStatus status);

    /**
     * Only moves an event that is still PENDING; returns the number of updated rows.
     */
    @Modifying
    @Query("UPDATE audit_events e SET e.status = :status, e.resolvedAt = :resolvedAt "
            + "WHERE e.id = :id AND e.status = access.audit.AuditStatus.PENDING")
    int resolve(@Param("id") Long id, @Param("status") AuditStatus status, @Param("resolvedAt") Instant resolvedAt);

    /**
     * Deletes at most 1000 events of an organization created before the given moment.
     */
    @Modifying
    @Query(value = "DELETE FROM audit_events WHERE organization_id = ?1 AND created_at < ?2 LIMIT 1000", nativeQuery = true)
    int purge(Long organizationId, Instant createdBefore);

    /**
     * Distinct actors occurring in the log of an organization.
     */
    @Query("SELECT DISTINCT e.actorUserId, e.actorName FROM audit_events e "
            + "WHERE e.organizationId = :organizationId AND e.actorUserId IS NOT NULL ORDER BY e.actorName")
    List<Object[]> actors(@Param("organizationId") Long organizationId);
}
