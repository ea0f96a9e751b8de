package access.model;

// Ordered from low to high.
public enum Authority {
    MEMBER, ADMIN
}
