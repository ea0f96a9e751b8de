/*
 * Spring Data repository for join requests; findByOrganization is derived from its name and lists
 * one organization's requests.
 */
package access.repository;

import access.model.JoinRequest;
import access.model.Organization;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface JoinRequestRepository extends JpaRepository<JoinRequest, Long> {

    List<JoinRequest> findByOrganization(Organization organization);
}
