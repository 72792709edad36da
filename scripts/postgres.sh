#!/usr/bin/env bash
# Installs Debian's PostgreSQL when it is missing, starts its cluster, gives the postgres role the
# password that the settings use and creates the databases of the service, the tests and the
# README's Java example.
# Safe to run twice.
set -euo pipefail
if ! command -v pg_lsclusters >/dev/null || [ -z "$(ls /usr/lib/postgresql/*/bin/postgres 2>/dev/null)" ]; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
fi
if [ -z "$(pg_lsclusters -h)" ]; then
	pg_createcluster "$(ls /usr/lib/postgresql | sort -V | tail -n 1)" main
fi
read -r version cluster _ status _ < <(pg_lsclusters -h | head -n 1)
[ "$status" = online ] || pg_ctlcluster "$version" "$cluster" start
psql_postgres() { runuser -u postgres -- psql -v ON_ERROR_STOP=1 -qtA "$@"; }
psql_postgres -c "ALTER ROLE postgres PASSWORD 'postgres'"
for db in jalrevio jalrevio_test jalrevio_schema jalrevio_example; do
	if [ -z "$(psql_postgres -c "SELECT 1 FROM pg_database WHERE datname = '$db'")" ]; then
		psql_postgres -c "CREATE DATABASE $db"
	fi
done
