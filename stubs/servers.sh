#!/bin/bash
# 在本机启动连接、消息队列与互联网服务所用的外部服务器及替身（见 README「外部服务器」），
# 各在一个本机端口上（设置可改），日志在 ISC_SERVERS_DIR（默认 /tmp/isc-servers）。可重复执行：已应答的端口不再启动。
set -eu
cd "$(dirname "$0")/.."
LOG=${ISC_SERVERS_DIR:-/tmp/isc-servers}
mkdir -p "$LOG"

# 端口有应答
up() { (echo >"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
# 等端口应答，最多 $2 秒（默认 60）
wait_port() {
  for i in $(seq "${2:-60}"); do up "$1" && return 0; sleep 1; done
  echo "127.0.0.1:$1 did not answer, see $LOG" >&2
  return 1
}
# 本模块（含 stubs/src/main/java 中的替身）编译后的类路径，放在 MODULE_CP；只编译一次
MODULE_CP=""
module_cp() {
  if [ -z "$MODULE_CP" ]; then
    mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >/dev/null
    MODULE_CP="target/classes:$(cat target/classpath.txt)"
  fi
}
# stubs/servers（在进程内启动仓库中取得的服务器的替身 main）编译后的类路径，放在 SERVERS_CP；只编译一次
SERVERS_CP=""
servers_cp() {
  if [ -z "$SERVERS_CP" ]; then
    mvn -B -q -f stubs/servers/pom.xml compile dependency:build-classpath -Dmdep.outputFile="$LOG/servers.cp" \
      >"$LOG/servers-build.log" 2>&1
    SERVERS_CP="stubs/servers/target/classes:$(cat "$LOG/servers.cp")"
  fi
}

# === 数据库、FTP、LDAP 服务器（连接类型 mysql、ftp、ldap） ===

# MariaDB（Debian 的 mariadb-server）：127.0.0.1:ISC_MYSQL_PORT，库、用户、密码均为 isc，数据在 $LOG/mariadb
MYSQL_PORT=${ISC_MYSQL_PORT:-53306}
if ! up "$MYSQL_PORT"; then
  MY=$LOG/mariadb
  if [ ! -d "$MY/data/mysql" ]; then
    mkdir -p "$MY/data" && { chown -R mysql:mysql "$MY" 2>/dev/null || true; }
    mariadb-install-db --user=mysql --datadir="$MY/data" --auth-root-authentication-method=normal \
      --skip-test-db >"$LOG/mariadb-init.log" 2>&1
  fi
  nohup mariadbd --user=mysql --datadir="$MY/data" --bind-address=127.0.0.1 --port="$MYSQL_PORT" \
    --socket="$MY/mysqld.sock" --pid-file="$MY/mysqld.pid" >"$LOG/mariadb.log" 2>&1 &
  wait_port "$MYSQL_PORT"
  mariadb -uroot --socket="$MY/mysqld.sock" -e "CREATE DATABASE IF NOT EXISTS isc;
    CREATE USER IF NOT EXISTS 'isc'@'%' IDENTIFIED BY 'isc'; GRANT ALL ON isc.* TO 'isc'@'%';"
fi

# FTP（Apache MINA FtpServer）与 LDAP（UnboundID 内存目录）：stubs/servers 中的替身 main，设置见其类注释
FTP_PORT=${ISC_FTP_PORT:-52121}
LDAP_PORT=${ISC_LDAP_PORT:-53389}
if ! up "$FTP_PORT" || ! up "$LDAP_PORT"; then
  servers_cp
  up "$FTP_PORT" || { ISC_FTP_DIR=${ISC_FTP_DIR:-$LOG/ftp} nohup java -cp "$SERVERS_CP" stubs.conn.FtpServerMain >"$LOG/ftp.log" 2>&1 & }
  up "$LDAP_PORT" || { nohup java -cp "$SERVERS_CP" stubs.conn.LdapServerMain >"$LOG/ldap.log" 2>&1 & }
fi
wait_port "$FTP_PORT"
wait_port "$LDAP_PORT"



# === 金蝶产品的替身：K/3 Cloud、EAS、另一苍穹（ierp）、数据库代理 ===
# 一个进程（stubs.kingdee.StandIns，本模块的类路径）起四个替身；数据库代理的访问键一行一个写在 ISC_DBPROXY_KEYS
KD_PORTS="${ISC_K3CLOUD_PORT:=18901} ${ISC_EAS_PORT:=18902} ${ISC_IERP_PORT:=18903} ${ISC_DBPROXY_PORT:=18904}"
if ! up "$ISC_K3CLOUD_PORT"; then
  module_cp
  ISC_SERVERS_DIR="$LOG" ISC_K3CLOUD_PORT=$ISC_K3CLOUD_PORT ISC_EAS_PORT=$ISC_EAS_PORT ISC_IERP_PORT=$ISC_IERP_PORT \
    ISC_DBPROXY_PORT=$ISC_DBPROXY_PORT nohup java -cp "$MODULE_CP" stubs.kingdee.StandIns \
    >"$LOG/kingdee.log" 2>&1 &
fi
for p in $KD_PORTS; do wait_port "$p"; done


# === 互联网服务的替身：Git 备份（GitLab API）、云方案中心、社区、MC 许可服务器 ===
# 各替身（stubs.gitlab/cloud/community/mc）从同名设置读端口，数据见 stubs/data
GITLAB_PORT=${ISC_GITLAB_PORT:-18091} CLOUD_PORT=${ISC_CLOUD_PORT:-18092}
COMMUNITY_PORT=${ISC_COMMUNITY_PORT:-18093} MC_PORT=${ISC_MC_PORT:-18094}
if ! (up "$GITLAB_PORT" && up "$CLOUD_PORT" && up "$COMMUNITY_PORT" && up "$MC_PORT"); then
  module_cp
  for s in gitlab:GitLabServer:$GITLAB_PORT cloud:CloudSolutionCenter:$CLOUD_PORT \
           community:CommunitySite:$COMMUNITY_PORT mc:McLicenseServer:$MC_PORT; do
    IFS=: read -r pkg main port <<<"$s"
    up "$port" || { nohup java -cp "$MODULE_CP" "stubs.$pkg.$main" >"$LOG/$pkg.log" 2>&1 & }
  done
fi
for p in "$GITLAB_PORT" "$CLOUD_PORT" "$COMMUNITY_PORT" "$MC_PORT"; do wait_port "$p"; done


# === 消息队列代理：RocketMQ、Kafka ===
# RocketMQ 名字服务器（ISC_ROCKETMQ，默认 127.0.0.1:9876）与 broker（端口 ISC_ROCKETMQ_BROKER_PORT，默认 10911，另占其 -2、+1），
# KRaft 模式的 Kafka（ISC_KAFKA，默认 127.0.0.1:9092；controller 端口 ISC_KAFKA_CONTROLLER_PORT，默认 9093），
# 由 stubs/servers 的 stubs.mq 在进程内启动，数据在 $LOG/rocketmq、$LOG/kafka
ROCKETMQ_PORT=${ISC_ROCKETMQ:-127.0.0.1:9876}; ROCKETMQ_PORT=${ROCKETMQ_PORT##*:}
ROCKETMQ_BROKER_PORT=${ISC_ROCKETMQ_BROKER_PORT:-10911}
KAFKA_PORT=${ISC_KAFKA:-127.0.0.1:9092}; KAFKA_PORT=${KAFKA_PORT##*:}
if ! up "$ROCKETMQ_PORT" || ! up "$KAFKA_PORT"; then
  servers_cp
  MQ_JAVA=(java -Xmx512m -XX:MaxDirectMemorySize=256m -Dlogback.configurationFile=stubs/mq/logback.xml -cp "$SERVERS_CP")
  if ! up "$ROCKETMQ_PORT"; then
    nohup "${MQ_JAVA[@]}" --add-opens java.base/java.nio=ALL-UNNAMED --add-opens java.base/sun.nio.ch=ALL-UNNAMED \
      --add-exports java.base/jdk.internal.ref=ALL-UNNAMED \
      stubs.mq.RocketMqBroker "$ROCKETMQ_PORT" "$ROCKETMQ_BROKER_PORT" "$LOG/rocketmq" </dev/null >"$LOG/rocketmq.log" 2>&1 &
  fi
  if ! up "$KAFKA_PORT"; then
    nohup "${MQ_JAVA[@]}" stubs.mq.KafkaBroker "$KAFKA_PORT" "${ISC_KAFKA_CONTROLLER_PORT:-9093}" "$LOG/kafka" </dev/null >"$LOG/kafka.log" 2>&1 &
  fi
fi
wait_port "$ROCKETMQ_PORT"
wait_port "$ROCKETMQ_BROKER_PORT"
wait_port "$KAFKA_PORT"

echo "servers ready (logs in $LOG)"
