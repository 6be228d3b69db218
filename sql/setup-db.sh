#!/usr/bin/env bash
# Installs MariaDB from Debian's packages when it is missing, starts it, creates the databases
# remedy (the service's) and remedy_test (the tests') with the user remedy/remedy that
# conf/applicationContext-remedy.xml names, and loads sql/schema.sql into both. Safe to run again.
set -eu
cd "$(dirname "$0")"
SUDO=
[ "$(id -u)" -eq 0 ] || SUDO=sudo
if ! command -v mariadbd >/dev/null 2>&1 && ! command -v mysqld >/dev/null 2>&1 && [ ! -x /usr/sbin/mariadbd ]; then
  $SUDO apt-get update -q
  DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -q mariadb-server mariadb-client
fi
if ! $SUDO mariadb-admin ping >/dev/null 2>&1; then
  $SUDO service mariadb start || {
    $SUDO mkdir -p /run/mysqld && $SUDO chown mysql:mysql /run/mysqld
    ($SUDO mariadbd-safe --user=mysql >/dev/null 2>&1 &)
  }
  for _ in $(seq 1 30); do $SUDO mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
fi
for db in remedy remedy_test; do
  $SUDO mariadb -uroot <<SQL
CREATE DATABASE IF NOT EXISTS $db DEFAULT CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'remedy'@'localhost' IDENTIFIED BY 'remedy';
CREATE USER IF NOT EXISTS 'remedy'@'127.0.0.1' IDENTIFIED BY 'remedy';
GRANT ALL ON $db.* TO 'remedy'@'localhost';
GRANT ALL ON $db.* TO 'remedy'@'127.0.0.1';
SQL
  $SUDO mariadb -uroot "$db" < schema.sql
done
echo "MariaDB ready: databases remedy and remedy_test"
