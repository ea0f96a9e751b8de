/*
 * Resolves PENDING audit events whose Manage change request is no longer open, in a transaction
 * and persistence context of its own: its writes commit under the caller's read-only transaction,
 * the caller holds no stale copies, and sees the writes by READ COMMITTED (application.properties).
 */
package access.audit;

import access.manage.Manage;
import access.model.EntityType;
import access.model.Organization;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Component
public class ChangeRequestReconciler {

    private static final Log LOG = LogFactory.getLog(ChangeRequestReconciler.class);

    private final AuditEventRepository auditEventRepository;
    private final Manage manage;

    public ChangeRequestReconciler(AuditEventRepository auditEventRepository, Manage manage) {
        this.auditEventRepository = auditEventRepository;
        this.manage = manage;
    }

    /**
     * Counts the PENDING events of the organization whose change request Manage no longer lists as
     * open and, unless dryRun, resolves them. When Manage can't be read nothing is resolved.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public int reconcile(Organization organization, boolean dryRun) {
        if (!StringUtils.hasText(organization.getManageIdentifier())) {
            return 0;
        }
        Set<String> openChangeRequestIds;
        try {
            List<Map<String, Object>> changeRequests = manage.changeRequests(EntityType.saml20_idp, organization.getManageIdentifier());
            openChangeRequestIds = changeRequests.stream().map(changeRequest -> String.valueOf(changeRequest.get("id"))).collect(Collectors.toSet());
        } catch (RuntimeException e) {
            LOG.warn("Could not read the change requests of " + organization.getName() + ": " + e.getMessage());
            return 0;
        }
        List<AuditEvent> closed = auditEventRepository.findByOrganizationIdAndStatus(organization.getId(), AuditStatus.PENDING).stream()
                .filter(event -> event.getChangeRequestId() != null && !openChangeRequestIds.contains(event.getChangeRequestId()))
                .toList();
        if (!dryRun) {
            Instant now = Instant.now();
            closed.forEach(event -> auditEventRepository.resolve(event.getId(), AuditStatus.RESOLVED, now));
        }
        return closed.size();
    }
}
