/*
 * Exercises the audit log: the endpoints under /api/v1/audit-log, ChangeRequestReconciler, the
 * resolve and purge queries of AuditEventRepository, and CertificateExpiry. Each test starts from
 * the rows of audit-log.sql and signs in through the X-Remote-User header. MockRestServiceServer
 * expectations stand in for Manage, so each test picks Manage's answers, including server errors
 * and 404.
 */
package access;

import access.audit.AuditEventRepository;
import access.audit.AuditStatus;
import access.audit.CertificateExpiry;
import access.audit.ChangeRequestReconciler;
import access.repository.OrganizationRepository;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.client.AutoConfigureMockRestServiceServer;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.jdbc.Sql;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.transaction.annotation.Transactional;

import static org.hamcrest.Matchers.contains;
import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.client.ExpectedCount.manyTimes;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.*;

// Empties the tables of the database in application.properties; Manage answers through MockRestServiceServer.
@SpringBootTest
@AutoConfigureMockMvc
@AutoConfigureMockRestServiceServer
@Sql("/audit-log.sql")
class AuditLogTest {

    /**
     * The URLs that Manage.changeRequests and providerByManageIdentifier build for the provider
     * idp-example.
     */
    private static final String CHANGE_REQUESTS = "http://localhost:8081/change-requests/saml20_idp/idp-example";
    private static final String PROVIDER = "http://localhost:8081/providers/saml20_idp/idp-example";
    /**
     * The same JSON that ManageStub serves for /providers/saml20_idp/idp-example when given the
     * directory stubs/manage; it holds a certificate whose notAfter is CERTIFICATE_NOT_AFTER.
     */
    private static final Path PROVIDER_FILE = Path.of("stubs/manage/providers/saml20_idp/idp-example.json");
    private static final Instant CERTIFICATE_NOT_AFTER = Instant.parse("2025-01-31T21:37:48Z");

    @Autowired
    private MockMvc mockMvc;
    @Autowired
    private MockRestServiceServer manage;
    @Autowired
    private JdbcTemplate jdbcTemplate;
    @Autowired
    private AuditEventRepository auditEventRepository;
    @Autowired
    private ChangeRequestReconciler changeRequestReconciler;
    @Autowired
    private OrganizationRepository organizationRepository;

    private ResultActions call(String url) throws Exception {
        return mockMvc.perform(get("/api/v1/audit-log" + url).header("X-Remote-User", "admin@example.org"));
    }

    /**
     * manyTimes lets every request, and the reconciler inside it, ask for the open change requests
     * again within one test.
     */
    private void openChangeRequests(String json) {
        manage.expect(manyTimes(), requestTo(CHANGE_REQUESTS)).andRespond(withSuccess(json, MediaType.APPLICATION_JSON));
    }

    @Test
    void searchFiltersClampsPagingAndSortsNewestFirst() throws Exception {
        openChangeRequests("[{\"id\": \"cr-1\"}, {\"id\": \"cr-2\"}]");
        // The padded, mixed-case query still finds two events. pageNumber -3 clamps to 0 and
        // pageSize 0 to 1, so only the newer match, event 3, is shown.
        call("?organizationId=1&query= bOB &pageNumber=-3&pageSize=0")
                .andExpect(jsonPath("$.totalElements").value(2))
                .andExpect(jsonPath("$.size").value(1))
                .andExpect(jsonPath("$.number").value(0))
                .andExpect(jsonPath("$.content[0].id").value(3));
        // A page size above the limit is cut to 100.
        call("?organizationId=1&pageSize=250").andExpect(jsonPath("$.size").value(100));
        // The filters combine: from, actor 9 and category PENDING leave only event 4.
        call("?organizationId=1&from=2000-01-01T00:00:00Z&actorId=9&category=PENDING")
                .andExpect(jsonPath("$.content[*].id", contains(4)));
    }

    @Test
    void summaryCountsCategoriesAttentionAndOpenWork() throws Exception {
        openChangeRequests("[{\"id\": \"cr-1\"}, {\"id\": \"cr-2\"}]");
        // Answered once, from the provider file, whose expired certificate lands in attention.
        manage.expect(requestTo(PROVIDER)).andRespond(withSuccess(Files.readString(PROVIDER_FILE), MediaType.APPLICATION_JSON));
        // PENDING: 2 join requests, 2 pending events (one outside the window) and 1 expired certificate.
        call("/summary?organizationId=1")
                .andExpect(jsonPath("$.MEMBERSHIP").value(1))
                .andExpect(jsonPath("$.CHANGE_REQUEST").value(1))
                .andExpect(jsonPath("$.attention[0].expiresAt").value(CERTIFICATE_NOT_AFTER.toString()))
                .andExpect(jsonPath("$.PENDING").value(5));
    }

    @Test
    void summaryAnswersWhenManageFailsAndResolvesNothing() throws Exception {
        // Both Manage calls fail once; the summary must still answer.
        manage.expect(requestTo(CHANGE_REQUESTS)).andRespond(withServerError());
        manage.expect(requestTo(PROVIDER)).andRespond(withServerError());
        // With nothing resolved and no certificate read, PENDING is the two join requests plus the
        // two pending events.
        call("/summary?organizationId=1")
                .andExpect(jsonPath("$.attention").isEmpty())
                .andExpect(jsonPath("$.PENDING").value(4));
    }

    @Test
    void actorsAreDistinctAndSortedByName() throws Exception {
        // Three distinct actors sorted by name; actor 8, whose name is empty, comes first.
        call("/actors?organizationId=1")
                .andExpect(jsonPath("$[*].id", contains(8, 9, 7)))
                .andExpect(jsonPath("$[0].name").value(""));
    }

    @Test
    void guardRefusesUnknownUsersAndOrganizationsAndNonAdmins() throws Exception {
        // Without the header, or with an e-mail that matches no user, the resolver answers 401
        // before any organization check.
        mockMvc.perform(get("/api/v1/audit-log/actors?organizationId=1")).andExpect(status().isUnauthorized());
        mockMvc.perform(get("/api/v1/audit-log/actors?organizationId=1").header("X-Remote-User", "nobody@example.org"))
                .andExpect(status().isUnauthorized());
        // An unknown organization gives 404; a known one where the caller lacks the authority
        // gives 403.
        call("/actors?organizationId=99").andExpect(status().isNotFound());
        call("/actors?organizationId=2").andExpect(status().isForbidden());
    }

    @Test
    void closedChangeRequestIsResolvedWithinTheSameRequest() throws Exception {
        // Only cr-2 stays open, so the pending change request event whose id Manage no longer
        // lists counts as closed.
        openChangeRequests("[{\"id\": \"cr-2\"}]");
        manage.expect(requestTo(PROVIDER)).andRespond(withResourceNotFound());
        // The search reconciles before it reads, so event 3 already comes back RESOLVED with a
        // resolvedAt. The reconciler committed those writes in its own transaction.
        call("?organizationId=1&category=CHANGE_REQUEST")
                .andExpect(jsonPath("$.content[0].status").value("RESOLVED"))
                .andExpect(jsonPath("$.content[0].resolvedAt").isNotEmpty());
        // Reopens event 3 directly in the database. The summary then resolves it again before
        // counting, so PENDING is 3 rather than the 4 seen when Manage fails.
        jdbcTemplate.update("UPDATE audit_events SET status = 'PENDING', resolved_at = NULL WHERE id = 3");
        call("/summary?organizationId=1").andExpect(jsonPath("$.PENDING").value(3));
    }

    @Test
    void dryRunCountsWithoutResolving() {
        // With no open change requests, both pending events count as closed.
        openChangeRequests("[]");
        // dryRun returns that count without resolving, so both events stay PENDING.
        assertEquals(2, changeRequestReconciler.reconcile(organizationRepository.findById(1L).orElseThrow(), true));
        assertEquals(2, auditEventRepository.countByOrganizationIdAndStatus(1L, AuditStatus.PENDING));
    }

    @Test
    @Transactional
    void resolveMovesOnlyPendingAndPurgeDeletesAtMostThousandEarlierEvents() {
        // Event 1 is not pending, so resolve changes no row; event 3 is, so exactly one row
        // changes.
        assertEquals(0, auditEventRepository.resolve(1L, AuditStatus.RESOLVED, Instant.now()));
        assertEquals(1, auditEventRepository.resolve(3L, AuditStatus.RESOLVED, Instant.now()));
        // Adds 1001 rows of organization 1 dated 2020, one per row of seq_1_to_1001, one more than
        // a purge batch.
        jdbcTemplate.update("INSERT INTO audit_events (organization_id, created_at) SELECT 1, '2020-01-01' FROM seq_1_to_1001");
        // One row dated exactly at the cutoff and one of organization 2; purge must keep both.
        jdbcTemplate.update("INSERT INTO audit_events (organization_id, created_at) VALUES (1, '2021-01-01'), (2, '2020-01-01')");
        Instant cutoff = Instant.parse("2021-01-01T00:00:00Z");
        // Each purge removes at most 1000 earlier rows: 1000, then the remaining 1, then none.
        assertEquals(1000, auditEventRepository.purge(1L, cutoff));
        assertEquals(1, auditEventRepository.purge(1L, cutoff));
        assertEquals(0, auditEventRepository.purge(1L, cutoff));
        // Seven rows remain: the five seeded events plus the two rows purge kept.
        assertEquals(7, auditEventRepository.count());
    }

    @Test
    void certificatesExpiringWithinThirtyDaysAreReported() throws Exception {
        Map<String, Object> provider = new ObjectMapper().readValue(PROVIDER_FILE.toFile(), Map.class);
        // At 31 days before notAfter, the 30-day window ends a day short of it, so nothing is
        // reported. At 29 days before, it ends a day after, so the certificate is.
        assertEquals(List.of(), CertificateExpiry.expiringSoon(provider, CERTIFICATE_NOT_AFTER.minus(Duration.ofDays(31))));
        assertEquals(List.of(CERTIFICATE_NOT_AFTER), CertificateExpiry.expiringSoon(provider, CERTIFICATE_NOT_AFTER.minus(Duration.ofDays(29))));
        // A certData value that is no readable certificate makes the whole call fail instead of
        // being skipped.
        assertThrows(RuntimeException.class, () -> CertificateExpiry.expiringSoon(Map.of("metaDataFields", Map.of("certData2", "AAAA")), Instant.now()));
    }
}
