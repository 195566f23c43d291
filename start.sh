#!/usr/bin/env bash
# Starts the storage server stand-in (stubs/) and the MIDlet in MicroEmulator's window;
# the server stops when the window closes. Usage: bash start.sh [PORT]
set -e
cd "$(dirname "$0")"
port=${1:-8642}
mvn -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=provided
mkdir -p "$HOME/.microemulator/filesystem/root1"
java stubs/StorageServer.java "$port" &
server=$!
trap 'kill $server' EXIT
java -Duser.home="$HOME" -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port" -cp "target/classes:$(cat target/classpath.txt)" \
  org.microemu.app.Main --appclassloader system --impl org.microemu.cldc.file.FileSystem mShare.mFTP_GUI
