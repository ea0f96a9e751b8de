DELETE FROM audit_events;
DELETE FROM join_requests;
DELETE FROM memberships;
DELETE FROM users;
DELETE FROM organizations;
INSERT INTO organizations (id, name, manage_identifier) VALUES (1, 'Org', 'idp-example'), (2, 'Other', NULL);
INSERT INTO users (id, email) VALUES (1, 'admin@example.org');
INSERT INTO memberships (users_id, organization_id, authority) VALUES (1, 1, 'ADMIN'), (1, 2, 'MEMBER');
INSERT INTO join_requests (organization_id) VALUES (1), (1);
INSERT INTO audit_events (id, organization_id, created_at, actor_user_id, actor_name, target_name, category, status, change_request_id) VALUES
    (1, 1, UTC_TIMESTAMP() - INTERVAL 2 DAY, 7, 'Bob', 'Alice Smith', 'MEMBERSHIP', 'RESOLVED', NULL),
    (2, 1, UTC_TIMESTAMP() - INTERVAL 1 DAY, 8, NULL, 'group', 'INVITATION', 'RESOLVED', NULL),
    (3, 1, UTC_TIMESTAMP() - INTERVAL 1 HOUR, 7, 'Bob', 'idp', 'CHANGE_REQUEST', 'PENDING', 'cr-1'),
    (4, 1, UTC_TIMESTAMP() - INTERVAL 30 DAY, 9, 'Alice', 'old', 'PENDING', 'PENDING', 'cr-2'),
    (5, 2, UTC_TIMESTAMP(), 7, 'Bob', 'elsewhere', 'MEMBERSHIP', 'RESOLVED', NULL);
