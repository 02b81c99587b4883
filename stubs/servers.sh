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

# === 数据库、FTP、LDAP 服务器（连接类型 mysql、ftp、ldap） ===



# === 金蝶产品的替身：K/3 Cloud、EAS、另一苍穹（ierp）、数据库代理 ===



# === 互联网服务的替身：Git 备份（GitLab API）、云方案中心、社区、MC 许可服务器 ===



# === 消息队列代理：RocketMQ、Kafka ===
# RocketMQ 名字服务器（ISC_ROCKETMQ，默认 127.0.0.1:9876）与 broker（端口 ISC_ROCKETMQ_BROKER_PORT，默认 10911，另占其 -2、+1），
# KRaft 模式的 Kafka（ISC_KAFKA，默认 127.0.0.1:9092；controller 端口 ISC_KAFKA_CONTROLLER_PORT，默认 9093），
# 由 stubs/servers 的 stubs.mq 在进程内启动，数据在 $LOG/rocketmq、$LOG/kafka
ROCKETMQ_PORT=${ISC_ROCKETMQ:-127.0.0.1:9876}; ROCKETMQ_PORT=${ROCKETMQ_PORT##*:}
ROCKETMQ_BROKER_PORT=${ISC_ROCKETMQ_BROKER_PORT:-10911}
KAFKA_PORT=${ISC_KAFKA:-127.0.0.1:9092}; KAFKA_PORT=${KAFKA_PORT##*:}
if ! up "$ROCKETMQ_PORT" || ! up "$KAFKA_PORT"; then
  mvn -B -q -f stubs/servers/pom.xml package dependency:build-classpath -Dmdep.outputFile="$LOG/mq.classpath"
  MQ_JAVA=(java -Xmx512m -XX:MaxDirectMemorySize=256m -Dlogback.configurationFile=stubs/mq/logback.xml
    -cp "stubs/servers/target/classes:$(cat "$LOG/mq.classpath")")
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
