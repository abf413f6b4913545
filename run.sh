#!/usr/bin/env bash
# Starts the launcher from the project root (build it first with mvn package), and starts it again
# while it exits with status 10, as Switch and Reload do.
cd "$(dirname "$0")"
mkdir -p lib
while true; do
    java $JAVA_OPTS -cp target/launcher.jar:lib/minecraft.jar:target/lib/* Main
    status=$?
    [ "$status" -eq 10 ] || exit "$status"
done
