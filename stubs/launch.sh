#!/usr/bin/env bash
# Starts the launcher stand-in (standin.Launcher): compiles the project, then runs the launcher
# with the given arguments. Build output goes to stderr, the printed store to stdout.
# Usage: bash stubs/launch.sh data.json [more.json ...] taskClassName [key=value ...]
set -euo pipefail
root="$(cd "$(dirname "$0")/.." && pwd)"
mvn -q -B -f "$root/pom.xml" compile dependency:build-classpath -Dmdep.includeScope=runtime \
    -Dmdep.outputFile="$root/target/classpath.txt" >&2
exec java -cp "$root/target/classes:$(cat "$root/target/classpath.txt")" standin.Launcher "$@"
