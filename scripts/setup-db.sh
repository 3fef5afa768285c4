#!/usr/bin/env bash
# Installs PostgreSQL 15 with PostGIS 3 where missing, starts the cluster and creates the role,
# the database and the postgis extension that application.properties names. Run as root; safe
# to run again.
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
if [ -z "$(as_postgres "-c \"SELECT 1 FROM pg_database WHERE datname = '$DB_NAME'\"")" ]; then
    as_postgres "-c \"CREATE DATABASE $DB_NAME OWNER $DB_USER\""
fi
as_postgres "-d $DB_NAME -c \"SET client_min_messages = warning; CREATE EXTENSION IF NOT EXISTS postgis\""
echo "PostgreSQL ready: database $DB_NAME, role $DB_USER"
