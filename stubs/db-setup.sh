#!/usr/bin/env bash
# Stands in for the broker's database administration: starts a local MariaDB (Debian package
# mariadb-server, no systemd needed), creates the database and user that run/cfgA and run/cfgB
# name, and loads src/main/resources/sql/schema.sql: tables ordwth/ordwth2/cjhb for cfgA [oper1],
# copies oper2_* for cfgA [oper2] and bshr_* for cfgB [oper1]. Safe to run again; rows are kept.
# Run as root (the server's root account logs in through the unix socket).
set -euo pipefail
root="$(cd "$(dirname "$0")/.." && pwd)"
DB="${EZOES_DB:-ezoes}"
DB_USER="${EZOES_DB_USER:-ezoes}"
DB_PWD="${EZOES_DB_PWD:-ezoes}"

if ! mariadb-admin ping --silent > /dev/null 2>&1; then
  if [ -x /etc/init.d/mariadb ]; then
    /etc/init.d/mariadb start > /dev/null
  else
    mkdir -p /run/mysqld && chown mysql: /run/mysqld
    mysqld_safe > /dev/null 2>&1 &
  fi
  for _ in $(seq 1 60); do
    mariadb-admin ping --silent > /dev/null 2>&1 && break
    sleep 1
  done
  mariadb-admin ping --silent > /dev/null
fi

mariadb <<SQL
CREATE DATABASE IF NOT EXISTS \`$DB\` CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS '$DB_USER'@'localhost' IDENTIFIED BY '$DB_PWD';
CREATE USER IF NOT EXISTS '$DB_USER'@'127.0.0.1' IDENTIFIED BY '$DB_PWD';
GRANT ALL PRIVILEGES ON \`$DB\`.* TO '$DB_USER'@'localhost';
GRANT ALL PRIVILEGES ON \`$DB\`.* TO '$DB_USER'@'127.0.0.1';
FLUSH PRIVILEGES;
SQL

mariadb "$DB" < "$root/src/main/resources/sql/schema.sql"
mariadb "$DB" <<SQL
CREATE TABLE IF NOT EXISTS oper2_ordwth LIKE ordwth;
CREATE TABLE IF NOT EXISTS oper2_ordwth2 LIKE ordwth2;
CREATE TABLE IF NOT EXISTS oper2_cjhb LIKE cjhb;
CREATE TABLE IF NOT EXISTS bshr_ordwth LIKE ordwth;
CREATE TABLE IF NOT EXISTS bshr_ordwth2 LIKE ordwth2;
CREATE TABLE IF NOT EXISTS bshr_cjhb LIKE cjhb;
SQL
mariadb "$DB" -e "SHOW TABLES"
