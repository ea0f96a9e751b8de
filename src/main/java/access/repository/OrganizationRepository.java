/*
 * Spring Data repository for organizations, with the stock CRUD methods such as findById.
 */
package access.repository;

import access.model.Organization;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface OrganizationRepository extends JpaRepository<Organization, Long> {
}
