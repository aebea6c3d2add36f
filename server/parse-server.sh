#!/usr/bin/env bash
# Local Parse Server on PostgreSQL for tests and CI.
#   parse-server.sh start   install what is missing, start PostgreSQL + Parse Server, wait for /health
#   parse-server.sh stop    stop Parse Server, then PostgreSQL (data kept under $PARSE_RUN_DIR)
#   parse-server.sh reset   stop and delete all data (database cluster, uploaded files, logs)
#   parse-server.sh status
# Works as root (PostgreSQL then runs as the 'postgres' user) or as a normal user.
set -euo pipefail

HERE=$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)
SERVER_DIR=${PARSE_SERVER_DIR:-$HERE}                 # package.json, package-lock.json, server.js
RUN_DIR=${PARSE_RUN_DIR:-$HERE/run}                    # pid files, logs, uploaded files
export PARSE_HOST=${PARSE_HOST:-127.0.0.1}
export PARSE_PORT=${PARSE_PORT:-1337}
export PARSE_MOUNT=${PARSE_MOUNT:-/parse}
export PARSE_APP_ID=${PARSE_APP_ID:-tmm-local-app}
export PARSE_MASTER_KEY=${PARSE_MASTER_KEY:-tmm-local-master}
export PARSE_CLIENT_KEY=${PARSE_CLIENT_KEY:-tmm-local-client}
export PARSE_VERIFY_USER_EMAILS=${PARSE_VERIFY_USER_EMAILS:-1}
# the price of one token that the shop reads from the server's config
TOKEN_PRICE=${PARSE_TOKEN_PRICE:-0.15}
PG_PORT=${PARSE_PG_PORT:-55432}
PG_DB=${PARSE_PG_DB:-parse}
PG_USER=${PARSE_PG_USER:-parse}
PG_PASS=${PARSE_PG_PASS:-parse}
export PARSE_DATABASE_URI="postgres://$PG_USER:$PG_PASS@127.0.0.1:$PG_PORT/$PG_DB"
export PARSE_MAIL_LOG=$RUN_DIR/mail.jsonl
export PARSE_FILES_SUBDIR=${PARSE_FILES_SUBDIR:-$PARSE_APP_ID}
HEALTH_URL="http://$PARSE_HOST:$PARSE_PORT$PARSE_MOUNT/health"
PID_FILE=$RUN_DIR/parse-server.pid

log() { echo "[parse-server.sh] $*" >&2; }

as_pg() {   # run a PostgreSQL program as the cluster owner
  if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi
}

pg_bin() {
  local d
  d=$(ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -n1 || true)
  [ -n "$d" ] && [ -x "$d/initdb" ] && echo "$d"
}

ensure_postgres_installed() {
  if [ -z "$(pg_bin)" ]; then
    log "installing PostgreSQL from Debian"
    export DEBIAN_FRONTEND=noninteractive
    apt-get update -qq
    apt-get install -y -qq postgresql >/dev/null
  fi
  PG_BIN=$(pg_bin)
}

# Cluster directory: $RUN_DIR/pg, unless root runs us from a place the postgres user cannot
# reach (e.g. under a private home folder); then a directory under /var/tmp is used.
pg_dir() {
  local d=$RUN_DIR/pg
  if [ "$(id -u)" = 0 ] && ! runuser -u postgres -- test -x "$RUN_DIR"; then
    d=/var/tmp/parse-pg-$PG_PORT
  fi
  echo "$d"
}

http_ok() {
  if command -v curl >/dev/null; then curl -fsS -o /dev/null --max-time 2 "$1" 2>/dev/null
  else node -e "fetch(process.argv[1]).then(r=>process.exit(r.ok?0:1),()=>process.exit(1))" "$1"; fi
}

start_postgres() {
  ensure_postgres_installed
  local dir; dir=$(pg_dir)
  mkdir -p "$dir/sock"
  [ "$(id -u)" = 0 ] && chown -R postgres:postgres "$dir"
  if [ ! -f "$dir/data/PG_VERSION" ]; then
    log "initdb $dir/data"
    as_pg "$PG_BIN/initdb" -D "$dir/data" -U postgres --auth=trust -E UTF8 --locale=C.UTF-8 >"$dir/initdb.log" 2>&1 \
      || { cat "$dir/initdb.log" >&2; exit 1; }
  fi
  if ! as_pg "$PG_BIN/pg_ctl" -D "$dir/data" status >/dev/null 2>&1; then
    log "starting PostgreSQL on 127.0.0.1:$PG_PORT"
    as_pg "$PG_BIN/pg_ctl" -D "$dir/data" -l "$dir/postgres.log" -w -t 60 \
      -o "-p $PG_PORT -k $dir/sock -c listen_addresses=127.0.0.1 -c fsync=off -c synchronous_commit=off -c full_page_writes=off" \
      start >/dev/null || { tail -n 30 "$dir/postgres.log" >&2; exit 1; }
  fi
  local psql=("$PG_BIN/psql" -h 127.0.0.1 -p "$PG_PORT" -U postgres -d postgres -v ON_ERROR_STOP=1 -qtA)
  if [ "$("${psql[@]}" -c "SELECT 1 FROM pg_roles WHERE rolname='$PG_USER'")" != 1 ]; then
    "${psql[@]}" -c "CREATE ROLE \"$PG_USER\" LOGIN PASSWORD '$PG_PASS'"
  fi
  if [ "$("${psql[@]}" -c "SELECT 1 FROM pg_database WHERE datname='$PG_DB'")" != 1 ]; then
    "${psql[@]}" -c "CREATE DATABASE \"$PG_DB\" OWNER \"$PG_USER\""
  fi
}

stop_postgres() {
  local dir; dir=$(pg_dir)
  PG_BIN=$(pg_bin || true)
  if [ -n "$PG_BIN" ] && [ -f "$dir/data/PG_VERSION" ] && as_pg "$PG_BIN/pg_ctl" -D "$dir/data" status >/dev/null 2>&1; then
    log "stopping PostgreSQL"
    as_pg "$PG_BIN/pg_ctl" -D "$dir/data" -m fast -w stop >/dev/null
  fi
}

ensure_node_modules() {
  if [ ! -f "$SERVER_DIR/node_modules/.package-lock.json" ] || \
     [ "$SERVER_DIR/package-lock.json" -nt "$SERVER_DIR/node_modules/.package-lock.json" ]; then
    log "npm ci in $SERVER_DIR"
    (cd "$SERVER_DIR" && npm ci --no-audit --no-fund --loglevel=error)
  fi
}

# alive: exists and is not a zombie (in some containers PID 1 never reaps orphans)
alive() { local st; st=$(ps -o stat= -p "$1" 2>/dev/null) && [ -n "$st" ] && [ "${st#Z}" = "$st" ]; }
server_pid() { [ -f "$PID_FILE" ] && alive "$(cat "$PID_FILE")" && cat "$PID_FILE"; }

# the app's config parameters (Parse Config), set with the master key
set_config() {
  node -e "fetch(process.argv[1], {method: 'PUT', headers: {'X-Parse-Application-Id': process.argv[2],
    'X-Parse-Master-Key': process.argv[3], 'Content-Type': 'application/json'},
    body: JSON.stringify({params: {tokenPrice: Number(process.argv[4])}})})
    .then(r => process.exit(r.ok ? 0 : 1), () => process.exit(1))" \
    "http://$PARSE_HOST:$PARSE_PORT$PARSE_MOUNT/config" "$PARSE_APP_ID" "$PARSE_MASTER_KEY" "$TOKEN_PRICE"
}

start() {
  mkdir -p "$RUN_DIR"
  if pid=$(server_pid); then log "already running, pid $pid"; echo "$pid"; return 0; fi
  start_postgres
  ensure_node_modules
  log "starting Parse Server on $PARSE_HOST:$PARSE_PORT$PARSE_MOUNT"
  # cwd = $RUN_DIR: the files adapter stores uploads under ./files/<subdir>
  (cd "$RUN_DIR"; nohup node "$SERVER_DIR/server.js" >"$RUN_DIR/parse-server.log" 2>&1 </dev/null & echo $! >"$PID_FILE")
  local pid; pid=$(cat "$PID_FILE")
  for _ in $(seq 1 120); do
    if http_ok "$HEALTH_URL"; then set_config; log "ready: $HEALTH_URL"; echo "$pid"; return 0; fi
    if ! alive "$pid"; then log "Parse Server exited:"; tail -n 40 "$RUN_DIR/parse-server.log" >&2; exit 1; fi
    sleep 0.5
  done
  log "no answer from $HEALTH_URL after 60 s"; tail -n 40 "$RUN_DIR/parse-server.log" >&2; exit 1
}

stop() {
  if pid=$(server_pid); then
    log "stopping Parse Server pid $pid"
    kill "$pid" 2>/dev/null || true
    for _ in $(seq 1 40); do alive "$pid" || break; sleep 0.25; done
    if alive "$pid"; then kill -9 "$pid" 2>/dev/null || true; fi
  fi
  rm -f "$PID_FILE"
  stop_postgres
}

case "${1:-}" in
  start)  start ;;
  stop)   stop ;;
  reset)  stop; rm -rf "$RUN_DIR" "/var/tmp/parse-pg-$PG_PORT" ;;
  status) if pid=$(server_pid); then echo "running pid $pid"; else echo "stopped"; exit 1; fi ;;
  *) echo "usage: $0 start|stop|reset|status" >&2; exit 2 ;;
esac
