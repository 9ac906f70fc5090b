#!/usr/bin/env bash
# Stand-in for the Amazon Redshift warehouse: installs PostgreSQL from Debian's packages when it is
# missing, starts it, creates the user and the database dwh of config/application.conf and loads
# warehouse.sql (tables, listagg and sample forms). It can run again: the tables are made anew.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)

if ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql
fi
version=$(ls /usr/lib/postgresql | sort -n | tail -n 1)
pg_lsclusters -h | grep -q "^$version *main " || pg_createcluster "$version" main
if ! pg_lsclusters -h | grep -q "^$version *main *[0-9]* *online"; then
  # a socket lock file that a stopped postmaster left, with no server on its socket, may name a pid another process now holds
  pg_isready -q -h /var/run/postgresql || rm -f /var/run/postgresql/.s.PGSQL.*.lock
  pg_ctlcluster "$version" main start
fi
for _ in $(seq 30); do pg_isready -q -h localhost && break; sleep 1; done

as_postgres() { runuser -u postgres -- "$@"; }
as_postgres psql -q -v ON_ERROR_STOP=1 -c "DO \$\$ BEGIN
  IF NOT EXISTS (SELECT FROM pg_roles WHERE rolname = 'topics') THEN CREATE ROLE topics LOGIN PASSWORD 'topics'; END IF;
END \$\$;"
as_postgres psql -tAc "SELECT 1 FROM pg_database WHERE datname = 'dwh'" | grep -q 1 || as_postgres createdb -O topics dwh
PGPASSWORD=topics psql -q -v ON_ERROR_STOP=1 -h localhost -U topics -d dwh -f "$here/warehouse.sql"
echo "warehouse stand-in ready: postgresql://localhost:5432/dwh"
