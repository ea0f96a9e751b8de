package access.api;

import access.exception.UserRestrictionException;
import access.model.Authority;
import access.model.Organization;
import access.model.User;

public interface UserAccessRights {

    // Authority constants are declared from low to high, so a held authority ranking below the
    // required one, or no membership at all, is refused.
    default void confirmOrganizationMembership(User user, Organization organization, Authority authority) {
        Authority held = user.getMemberships().get(organization.getId());
        if (held == null || held.compareTo(authority) < 0) {
            throw new UserRestrictionException("User " + user.getEmail() + " is not " + authority + " of " + organization.getName());
        }
    }
}
