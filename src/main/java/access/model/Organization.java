/*
 * An organization row with a name and an optional Manage identifier. Its database id keys User
 * memberships and audit events. When manageIdentifier is blank, ChangeRequestReconciler returns 0
 * without calling Manage.
 */
package access.model;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;

@Entity(name = "organizations")
public class Organization {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    // Identifier of the organization's identity provider in Manage.
    private String manageIdentifier;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getManageIdentifier() {
        return manageIdentifier;
    }
}
