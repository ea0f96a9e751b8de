/*
 * Serves an organization's audit events as JSON through three read-only endpoints: a filtered,
 * paged search, a per-category summary and the list of actors seen in the log. Each endpoint first
 * loads the organization by id and requires the caller to hold ADMIN on it, through the membership
 * check that comes with UserAccessRights. Search and summary call the change-request reconciler
 * before reading, so their results follow whatever that step writes. Missing time bounds become a
 * window from seven days ago to one day ahead.
 */
package access.api;

import access.audit.AuditCategory;
import access.audit.AuditEvent;
import access.audit.AuditEventRepository;
import access.audit.AuditStatus;
import access.audit.CertificateExpiry;
import access.audit.ChangeRequestReconciler;
import access.exception.NotFoundException;
import access.manage.Manage;
import access.model.Authority;
import access.model.EntityType;
import access.model.Organization;
import access.model.User;
import access.repository.JoinRequestRepository;
import access.repository.OrganizationRepository;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.security.SecurityRequirements;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.http.ResponseEntity;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The audit-log of an organization, readable by its administrators.
 */
@RestController
@RequestMapping(value = "/api/v1/audit-log", produces = "application/json")
@Transactional(readOnly = true)
@SecurityRequirements({@SecurityRequirement(name = "openId", scopes = {"openid"}),
        @SecurityRequirement(name = "apiTokens")})
public class AuditLogController implements UserAccessRights {

    private static final Log LOG = LogFactory.getLog(AuditLogController.class);

    // Upper bound for pageSize in search; a request for 500 rows gets pages of 100.
    private static final int MAX_PAGE_SIZE = 100;

    private final AuditEventRepository auditEventRepository;
    private final OrganizationRepository organizationRepository;
    private final JoinRequestRepository joinRequestRepository;
    private final ChangeRequestReconciler changeRequestReconciler;
    private final Manage manage;

    public AuditLogController(AuditEventRepository auditEventRepository,
                              OrganizationRepository organizationRepository,
                              JoinRequestRepository joinRequestRepository,
                              ChangeRequestReconciler changeRequestReconciler,
                              Manage manage) {
        this.changeRequestReconciler = changeRequestReconciler;
        this.manage = manage;
        this.auditEventRepository = auditEventRepository;
        this.organizationRepository = organizationRepository;
        this.joinRequestRepository = joinRequestRepository;
    }

    // Returns one page of events for the organization, newest first, narrowed by the optional
    // actor, category and text filters; each null filter is passed through and ignored by the
    // repository query.
    @GetMapping(value = {"", "/"})
    public ResponseEntity<Page<AuditEvent>> search(@Parameter(hidden = true) User user,
                                                   @RequestParam("organizationId") Long organizationId,
                                                   @RequestParam(value = "from", required = false) Instant from,
                                                   @RequestParam(value = "to", required = false) Instant to,
                                                   @RequestParam(value = "actorId", required = false) Long actorId,
                                                   @RequestParam(value = "category", required = false) AuditCategory category,
                                                   @RequestParam(value = "query", required = false) String query,
                                                   @RequestParam(value = "pageNumber", defaultValue = "0") int pageNumber,
                                                   @RequestParam(value = "pageSize", defaultValue = "25") int pageSize) {
        LOG.debug("/audit-log by " + user.getEmail());
        Organization organization = institutionAdminOrganization(user, organizationId);
        changeRequestReconciler.reconcile(organization, false);
        // Builds a case-insensitive contains pattern for the repository's LOWER(...) LIKE
        // comparison: "  Alice " becomes "%alice%", while a null or blank query yields null, which
        // switches the text filter off.
        String pattern = StringUtils.hasText(query) ? "%" + query.trim().toLowerCase(Locale.ROOT) + "%" : null;
        // Clamps paging so bad input still gives a valid request: pageNumber -3 becomes 0,
        // pageSize 0 becomes 1 and 250 becomes 100.
        PageRequest pageRequest = PageRequest.of(Math.max(pageNumber, 0), Math.min(Math.max(pageSize, 1), MAX_PAGE_SIZE));
        Page<AuditEvent> events = auditEventRepository.search(organization.getId(), start(from), end(to), actorId, category, pattern, pageRequest);
        return ResponseEntity.ok(events);
    }

    // Returns one count per AuditCategory name for the time window plus an "attention" list of
    // expiring certificates; the PENDING entry is computed differently from the others.
    @GetMapping(value = "/summary")
    public ResponseEntity<Map<String, Object>> summary(@Parameter(hidden = true) User user,
                                                       @RequestParam("organizationId") Long organizationId,
                                                       @RequestParam(value = "from", required = false) Instant from,
                                                       @RequestParam(value = "to", required = false) Instant to) {
        Organization organization = institutionAdminOrganization(user, organizationId);
        changeRequestReconciler.reconcile(organization, false);
        Map<String, Object> result = new HashMap<>();
        // Seeds every category with 0 because the grouped count query returns rows only for
        // categories that have events in the window.
        for (AuditCategory category : AuditCategory.values()) {
            result.put(category.name(), 0L);
        }
        // Each row is [category, count] and overwrites the seeded zero for its category.
        auditEventRepository.countByCategory(organization.getId(), start(from), end(to))
                .forEach(row -> result.put(((AuditCategory) row[0]).name(), row[1]));
        // Computed once, so the same list is both returned and counted towards PENDING with a
        // single call to Manage.
        List<Map<String, Object>> attention = attention(organization);
        result.put("attention", attention);
        // Replaces the windowed PENDING count with open work regardless of time: all join requests
        // of the organization, all events still PENDING and the attention items; 2 join requests,
        // 3 pending events and 1 expiring certificate give 6.
        result.put(AuditCategory.PENDING.name(),
                joinRequestRepository.findByOrganization(organization).size()
                        + auditEventRepository.countByOrganizationIdAndStatus(organization.getId(), AuditStatus.PENDING)
                        + attention.size());
        return ResponseEntity.ok(result);
    }

    // Lists each distinct actor as {id, name}, ordered by name; unlike search and summary it does
    // not reconcile first.
    @GetMapping(value = "/actors")
    public ResponseEntity<List<Map<String, Object>>> actors(@Parameter(hidden = true) User user,
                                                            @RequestParam("organizationId") Long organizationId) {
        Organization organization = institutionAdminOrganization(user, organizationId);
        // A null actor name becomes an empty string because Map.of rejects null values.
        List<Map<String, Object>> actors = auditEventRepository.actors(organization.getId()).stream()
                .map(row -> Map.<String, Object>of("id", row[0], "name", row[1] == null ? "" : row[1]))
                .toList();
        return ResponseEntity.ok(actors);
    }

    /**
     * Soon expiring certificates of the organization's identity provider, read from Manage.
     */
    private List<Map<String, Object>> attention(Organization organization) {
        // Without a Manage identifier there is nothing to look up, so no items and no remote call.
        if (!StringUtils.hasText(organization.getManageIdentifier())) {
            return List.of();
        }
        try {
            Map<String, Object> identityProvider = manage.providerByManageIdentifier(EntityType.saml20_idp, organization.getManageIdentifier());
            // Each expiry that CertificateExpiry reports as near, measured from now, becomes a
            // CERTIFICATE_EXPIRING item carrying the expiry's string form.
            return CertificateExpiry.expiringSoon(identityProvider, Instant.now()).stream()
                    .map(expiresAt -> Map.<String, Object>of("type", "CERTIFICATE_EXPIRING", "expiresAt", expiresAt.toString()))
                    .toList();
        } catch (RuntimeException e) {
            // Any runtime failure while fetching or reading the provider is logged and treated as
            // no items, so the summary still answers.
            LOG.warn("Could not determine the certificates of " + organization.getName() + ": " + e.getMessage());
            return List.of();
        }
    }

    // Shared guard for every endpoint: an unknown id ends in NotFoundException before the
    // membership check, which demands ADMIN authority.
    private Organization institutionAdminOrganization(User user, Long organizationId) {
        Organization organization = organizationRepository.findById(organizationId)
                .orElseThrow(() -> new NotFoundException("Organization not found"));
        confirmOrganizationMembership(user, organization, Authority.ADMIN);
        return organization;
    }

    // Default lower bound, inclusive in the queries: seven days before the request.
    private Instant start(Instant from) {
        return from != null ? from : Instant.now().minus(7, ChronoUnit.DAYS);
    }

    // The upper bound is exclusive in the queries, so the default lies one day ahead to keep
    // events stamped up to now inside the window.
    private Instant end(Instant to) {
        return to != null ? to : Instant.now().plus(1, ChronoUnit.DAYS);
    }

}
