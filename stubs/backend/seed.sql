-- Seed data of the backend stand-in (server.py): one agent and its admin, two sessions,
-- three sub-users, two end users created by sub-user 11, vouchers on earlier days and today.
CREATE TABLE agents (id INTEGER PRIMARY KEY, username TEXT, admin_id INTEGER, active INTEGER);
CREATE TABLE sessions (id INTEGER PRIMARY KEY, name TEXT, active INTEGER);
CREATE TABLE sub_users (id INTEGER PRIMARY KEY, display_id TEXT, username TEXT, password TEXT,
  commission_rate REAL, parent_user_id INTEGER, creator_sub_user_id INTEGER);
CREATE TABLE vouchers (id INTEGER PRIMARY KEY, sub_user_id INTEGER, parent_user_id INTEGER,
  session_id INTEGER, voucher_no INTEGER, created_at TEXT);
CREATE TABLE voucher_items (voucher_id INTEGER, number TEXT, amount INTEGER);
-- front = 1: a closed front digit (every number starting with it is closed)
CREATE TABLE closed_numbers (admin_id INTEGER, session_id INTEGER, date TEXT, number TEXT, front INTEGER);

INSERT INTO agents VALUES (7, 'agent7', 3, 1);
INSERT INTO sessions VALUES (1, 'မနက် 12:01', 1), (2, 'ညနေ 4:30', 0);
INSERT INTO sub_users VALUES
  (11, 'S-011', 'mgmg', 'pw11', 10, 7, NULL),
  (12, 'S-012', 'aungaung', 'pw12', 5, 7, NULL),
  (13, 'S-013', 'susu', 'pw13', 0, 7, NULL),
  (21, 'E-021', 'kyawkyaw', 'pw21', 3, 7, 11),
  (22, 'E-022', 'hlahla', 'pw22', 2, 7, 11);
INSERT INTO vouchers VALUES
  (1, 11, 7, 1, 1, datetime('now', 'localtime', '-2 days')),
  (2, 11, 7, 1, 2, datetime('now', 'localtime', '-1 hours')),
  (3, 11, 7, 1, 3, datetime('now', 'localtime', '-1 minutes')),
  (4, 12, 7, 1, 1, datetime('now', 'localtime', '-1 days')),
  (5, 12, 7, 2, 2, datetime('now', 'localtime', '-3 hours')),
  (6, 21, 7, 1, 1, datetime('now', 'localtime', '-30 minutes'));
INSERT INTO voucher_items VALUES
  (1, '12', 500), (1, '21', 500), (2, '34', 1000), (2, '12', 200), (3, '56', 200), (3, '65', 200),
  (4, '12', 1500), (5, '90', 800), (6, '45', 400);
INSERT INTO closed_numbers VALUES
  (3, 1, date('now', 'localtime'), '33', 0), (3, 1, date('now', 'localtime'), '77', 0),
  (3, 1, date('now', 'localtime'), '8', 1);
