/*
 * A user, looked up by the e-mail in the X-Remote-User header. The memberships map is kept in the
 * memberships table, one row per organization, and gives the authority held there. It is fetched
 * eagerly, so it is already filled when UserRepository returns the user. An organization missing
 * from the map means no membership.
 */
package access.model;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.MapKeyColumn;

import java.util.Map;

@Entity(name = "users")
public class User {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String email;

    private String name;

    // Organization id to the authority the user holds there.
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "memberships")
    @MapKeyColumn(name = "organization_id")
    @Column(name = "authority")
    @Enumerated(EnumType.STRING)
    private Map<Long, Authority> memberships;

    public String getEmail() {
        return email;
    }

    public Map<Long, Authority> getMemberships() {
        return memberships;
    }
}
