#!/bin/bash
# Stand-in for the Macaw SDK, written for this project's tests and trials.
# Runs the stand-in service artifacts generator (generate.py beside this script).
# It reads ../conf/service-artifacts-gen.properties, relative to this bin folder.
BIN_DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
CONF_FILE="$BIN_DIR/../conf/service-artifacts-gen.properties"

if command -v python3 >/dev/null 2>&1; then
    PYTHON=python3
elif command -v python >/dev/null 2>&1; then
    PYTHON=python
else
    echo "run.sh: neither python3 nor python was found on PATH" >&2
    exit 1
fi

echo "Macaw SDK stand-in: service artifacts generator"
echo "MACAW_SDK_HOME=${MACAW_SDK_HOME:-<unset>}"
echo "JAVA_HOME=${JAVA_HOME:-<unset>}"
exec "$PYTHON" -B "$BIN_DIR/generate.py" "$CONF_FILE"
