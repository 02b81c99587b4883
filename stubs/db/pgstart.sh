#!/bin/bash
# 替身宿主用的一次性 PostgreSQL：initdb 到 ISC_PG_DIR（默认 /tmp/isc-pg），在 127.0.0.1:ISC_PG_PORT（默认 55432）启动，
# 建用户 isc/isc 与库 isc。可重复执行：已在运行时只确保库存在。
set -eu
DIR=${ISC_PG_DIR:-/tmp/isc-pg}
PORT=${ISC_PG_PORT:-55432}

find_bin() {
  ls -d /usr/lib/postgresql/*/bin/initdb 2>/dev/null | sort -V | tail -n 1 | xargs -r dirname
}
BIN=$(find_bin || true)
if [ -z "$BIN" ]; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
  BIN=$(find_bin)
fi

# initdb/postgres 不能以 root 运行：root 时用 postgres 用户
RUNAS=""
if [ "$(id -u)" = "0" ]; then
  id postgres >/dev/null 2>&1 || useradd --system --no-create-home --shell /bin/bash postgres
  RUNAS=postgres
fi
run() {
  if [ -n "$RUNAS" ]; then runuser -u "$RUNAS" -- "$@"; else "$@"; fi
}

mkdir -p "$DIR"
[ -n "$RUNAS" ] && chown "$RUNAS" "$DIR"
chmod 700 "$DIR"
DATA="$DIR/data"
if [ ! -f "$DATA/PG_VERSION" ]; then
  run "$BIN/initdb" -D "$DATA" -U postgres -A trust -E UTF8 --locale=C.UTF-8 >"$DIR/initdb.log" 2>&1 \
    || run "$BIN/initdb" -D "$DATA" -U postgres -A trust -E UTF8 --locale=C >"$DIR/initdb.log" 2>&1
fi

if ! run "$BIN/pg_ctl" -D "$DATA" status >/dev/null 2>&1; then
  run "$BIN/pg_ctl" -D "$DATA" -l "$DIR/server.log" -w -t 60 \
    -o "-h 127.0.0.1 -p $PORT -k $DIR -c max_connections=200" start
fi

psqlc() { run "$BIN/psql" -h 127.0.0.1 -p "$PORT" -U postgres -d postgres -v ON_ERROR_STOP=1 -qtA "$@"; }
if [ "$(psqlc -c "select 1 from pg_roles where rolname='isc'")" != "1" ]; then
  psqlc -c "create user isc with password 'isc' createdb"
fi
if [ "$(psqlc -c "select 1 from pg_database where datname='isc'")" != "1" ]; then
  psqlc -c "create database isc owner isc encoding 'UTF8' template template0"
fi
echo "postgresql ready on 127.0.0.1:$PORT (db isc, user isc)"
