#!/usr/bin/env bash
# Starts and stops the stand-in Parse backend on this machine: a PostgreSQL cluster (with PostGIS)
# listening on 127.0.0.1 only, and parse-server (index.js) on http://127.0.0.1:1337/parse with the
# app's cloud code. Installs what is missing (Debian packages, the npm packages of package-lock.json),
# makes the cluster, role and database when missing, seeds the rows a job needs, and waits until
# /parse/health answers.
#
#   run.sh start    start (or keep) PostgreSQL and parse-server
#   run.sh stop     stop parse-server and PostgreSQL
#
# Environment: PARSE_PG_DATA (the cluster's folder, default /var/lib/postgresql/music-pitcher-parse as
# root, else stubs/parse-server/.run/pg), PARSE_PG_PORT (default 54329), PARSE_PORT (default 1337),
# PARSE_MAIL_DIR (where mails land, default stubs/parse-server/.run/mail).
set -euo pipefail

here=$(cd "$(dirname "$0")" && pwd)
run_dir=$here/.run
pg_port=${PARSE_PG_PORT:-54329}
port=${PARSE_PORT:-1337}
if [ "$(id -u)" = 0 ]; then
  pg_data=${PARSE_PG_DATA:-/var/lib/postgresql/music-pitcher-parse}
else
  pg_data=${PARSE_PG_DATA:-$run_dir/pg}
fi
db=musicpitcher
db_user=musicpitcher
db_password=musicpitcher
export PARSE_PORT=$port
export PARSE_DATABASE_URI="postgres://$db_user:$db_password@127.0.0.1:$pg_port/$db"
export PARSE_MAIL_DIR=${PARSE_MAIL_DIR:-$run_dir/mail}
health_url=http://127.0.0.1:$port/parse/health

pg_bin() {
  ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -n 1
}

# Runs a command as the owner of the cluster: postgres when we are root, else ourselves.
as_pg() {
  if [ "$(id -u)" = 0 ]; then
    runuser -u postgres -- "$@"
  else
    "$@"
  fi
}

psql_admin() {
  as_pg env PGOPTIONS="-c client_min_messages=warning" "$(pg_bin)/psql" -h "$pg_data" -p "$pg_port" -U postgres -v ON_ERROR_STOP=1 -qtA "$@"
}

install_missing() {
  local bin
  bin=$(pg_bin)
  if [ -z "$bin" ] || ! ls /usr/share/postgresql/*/extension/postgis.control >/dev/null 2>&1; then
    if [ "$(id -u)" != 0 ]; then
      echo "run.sh: PostgreSQL with PostGIS is missing; install it as root: apt-get install -y postgresql postgresql-postgis" >&2
      exit 1
    fi
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql postgresql-postgis
  fi
  if ! command -v node >/dev/null || ! node -e 'const [a, b] = process.versions.node.split(".").map(Number);
      process.exit(a > 20 || (a === 20 && b >= 19) ? 0 : 1)'; then
    echo "run.sh: parse-server 9.10.0 needs Node.js 20.19 or later (see package.json engines)" >&2
    exit 1
  fi
  if [ ! -f "$here/node_modules/.package-lock.json" ] \
      || [ "$here/package-lock.json" -nt "$here/node_modules/.package-lock.json" ]; then
    (cd "$here" && npm ci --no-audit --no-fund)
  fi
}

pg_running() {
  as_pg "$(pg_bin)/pg_ctl" -D "$pg_data" status >/dev/null 2>&1
}

start_pg() {
  local bin
  bin=$(pg_bin)
  if [ ! -f "$pg_data/PG_VERSION" ]; then
    mkdir -p "$pg_data"
    if [ "$(id -u)" = 0 ]; then chown postgres:postgres "$pg_data"; fi
    chmod 700 "$pg_data"
    # Only the cluster's owner reaches its socket (in the 0700 data folder); TCP is loopback only
    # and asks for a password.
    as_pg "$bin/initdb" -D "$pg_data" -U postgres -E UTF8 --no-locale \
      --auth-local=trust --auth-host=scram-sha-256 >/dev/null
  fi
  if ! pg_running; then
    as_pg "$bin/pg_ctl" -D "$pg_data" -l "$pg_data/server.log" -w -t 60 \
      -o "-p $pg_port -c listen_addresses=127.0.0.1 -c unix_socket_directories=$pg_data" start >/dev/null
  fi
  if [ -z "$(psql_admin -c "SELECT 1 FROM pg_roles WHERE rolname = '$db_user'")" ]; then
    psql_admin -c "CREATE ROLE $db_user LOGIN PASSWORD '$db_password'"
  fi
  if [ -z "$(psql_admin -c "SELECT 1 FROM pg_database WHERE datname = '$db'")" ]; then
    psql_admin -c "CREATE DATABASE $db OWNER $db_user ENCODING 'UTF8' TEMPLATE template0"
  fi
  psql_admin -d "$db" -c "CREATE EXTENSION IF NOT EXISTS postgis"
}

healthy() {
  node -e "fetch('$health_url').then(r => r.json()).then(j => process.exit(j.status === 'ok' ? 0 : 1)).catch(() => process.exit(1))"
}

parse_pid() {
  local pid
  pid=$(cat "$run_dir/parse-server.pid" 2>/dev/null || true)
  if [ -n "$pid" ] && kill -0 "$pid" 2>/dev/null; then echo "$pid"; fi
}

start_parse() {
  mkdir -p "$run_dir"
  if [ -z "$(parse_pid)" ]; then
    if healthy; then
      echo "run.sh: another server already answers $health_url" >&2
      exit 1
    fi
    (cd "$here"; nohup node index.js >>"$run_dir/parse-server.log" 2>&1 & echo $! >"$run_dir/parse-server.pid")
  fi
  local i
  for i in $(seq 1 120); do
    if healthy; then
      return 0
    fi
    if [ -z "$(parse_pid)" ]; then
      echo "run.sh: parse-server stopped; its log:" >&2
      tail -n 40 "$run_dir/parse-server.log" >&2
      exit 1
    fi
    sleep 0.5
  done
  echo "run.sh: parse-server does not answer $health_url" >&2
  exit 1
}

stop_parse() {
  local pid i
  pid=$(parse_pid)
  if [ -n "$pid" ]; then
    kill "$pid"
    for i in $(seq 1 40); do
      kill -0 "$pid" 2>/dev/null || break
      sleep 0.25
    done
    kill -0 "$pid" 2>/dev/null && kill -9 "$pid"
  fi
  rm -f "$run_dir/parse-server.pid"
}

stop_pg() {
  if [ -n "$(pg_bin)" ] && [ -f "$pg_data/PG_VERSION" ] && pg_running; then
    as_pg "$(pg_bin)/pg_ctl" -D "$pg_data" -m fast -w stop >/dev/null
  fi
}

case "${1:-}" in
  start)
    install_missing
    start_pg
    start_parse
    (cd "$here" && node seed.js)
    echo "parse-server answers on http://127.0.0.1:$port/parse (log: $run_dir/parse-server.log)"
    ;;
  stop)
    stop_parse
    stop_pg
    ;;
  *)
    echo "usage: $0 start|stop" >&2
    exit 2
    ;;
esac
