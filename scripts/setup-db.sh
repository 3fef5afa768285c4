#!/usr/bin/env bash
# Installs PostgreSQL 15 with PostGIS 3 where missing, starts the cluster and creates the role,
# the database and the postgis extension that application.properties names, and the same for the
# tests' database (<name>_test). Run as root; safe to run again. With --fresh-test-db the tests'
# database is dropped and made anew.
set -euo pipefail
DB_NAME=${DB_NAME:-cadastral}
DB_USER=${DB_USER:-cadastral}
DB_PASSWORD=${DB_PASSWORD:-cadastral}

if ! dpkg -s postgresql-15 postgresql-15-postgis-3 >/dev/null 2>&1; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql-15 postgresql-15-postgis-3 >/dev/null
fi
if ! pg_lsclusters -h | grep -q '^15 *main'; then
    pg_createcluster 15 main >/dev/null
fi
pg_ctlcluster 15 main start >/dev/null 2>&1 || true
for _ in $(seq 1 30); do
    pg_isready -q && break
    sleep 1
done

as_postgres() { su postgres -c "psql -v ON_ERROR_STOP=1 -qtA $*"; }
if [ -z "$(as_postgres "-c \"SELECT 1 FROM pg_roles WHERE rolname = '$DB_USER'\"")" ]; then
    as_postgres "-c \"CREATE ROLE $DB_USER LOGIN PASSWORD '$DB_PASSWORD'\""
fi
if [ "${1:-}" = "--fresh-test-db" ]; then
    as_postgres "-c \"DROP DATABASE IF EXISTS ${DB_NAME}_test\""
fi
for database in "$DB_NAME" "${DB_NAME}_test"; do
    if [ -z "$(as_postgres "-c \"SELECT 1 FROM pg_database WHERE datname = '$database'\"")" ]; then
        as_postgres "-c \"CREATE DATABASE $database OWNER $DB_USER\""
    fi
    as_postgres "-d $database -c \"SET client_min_messages = warning; CREATE EXTENSION IF NOT EXISTS postgis\""
done
echo "PostgreSQL ready: databases $DB_NAME and ${DB_NAME}_test, role $DB_USER"
