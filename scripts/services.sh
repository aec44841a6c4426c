#!/usr/bin/env bash
# Installs (when absent) and starts the services OlaChat needs: MariaDB and Redis on 127.0.0.1,
# with the database and user that config.yml's defaults name.
set -e
if ! command -v mariadbd >/dev/null || ! command -v redis-server >/dev/null; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server redis-server
fi
redis-cli -h 127.0.0.1 ping >/dev/null 2>&1 || redis-server --bind 127.0.0.1 --port 6379 --daemonize yes --save '' --dir /tmp
if ! mariadb-admin ping >/dev/null 2>&1; then
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
  (mariadbd-safe --bind-address=127.0.0.1 --port=3306 >/dev/null 2>&1 &)
  for i in $(seq 1 30); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb -e "CREATE DATABASE IF NOT EXISTS olachat;
CREATE USER IF NOT EXISTS 'ola'@'localhost' IDENTIFIED BY 'admin';
CREATE USER IF NOT EXISTS 'ola'@'127.0.0.1' IDENTIFIED BY 'admin';
GRANT ALL ON olachat.* TO 'ola'@'localhost';
GRANT ALL ON olachat.* TO 'ola'@'127.0.0.1';"
