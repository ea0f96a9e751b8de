/*
 * Spring Data repository for users; findByEmail returns empty when no user has that e-mail.
 */
package access.repository;

import access.model.User;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface UserRepository extends JpaRepository<User, Long> {

    Optional<User> findByEmail(String email);
}
