#!/bin/bash
# 启动替身宿主 kd.bos.boot.HostLauncher（先运行 stubs/db/pgstart.sh）：编译后运行，参数原样传入。
set -eu
cd "$(dirname "$0")/.."
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >/dev/null
exec java --add-exports java.base/sun.net.ftp=ALL-UNNAMED -cp "target/classes:$(cat target/classpath.txt)" kd.bos.boot.HostLauncher "$@"
