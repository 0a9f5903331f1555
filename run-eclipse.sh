#!/usr/bin/env bash
# Starts the Eclipse IDE 4.38 gathered from Maven Central, with the Macaw plug-in and the
# stand-in bundles from stubs/ installed, on a JDK 21 or newer; builds it first when it is not
# built yet.
# Usage: bash run-eclipse.sh [workspace folder]   (default: ./workspace)
# Uses the display it is given, and Xvfb where there is none.
set -euo pipefail
cd "$(dirname "$0")"
source java-home.sh
if [ ! -d runtime/target/bundles ]; then
    bash build.sh -DskipTests
fi
python3 runtime/assemble.py runtime/target/bundles runtime/target/eclipse
command -v python >/dev/null ||
    echo "Note: no 'python' on PATH; the SDK's publish tool is run as python (Debian: python-is-python3)" >&2
workspace="${1:-$PWD/workspace}"
launcher=(runtime/target/eclipse/plugins/org.eclipse.equinox.launcher_*.jar)
command=(java -jar "${launcher[0]}" -data "$workspace" -consoleLog -nosplash)
if [ -z "${DISPLAY:-}" ]; then
    exec xvfb-run -a -s "-screen 0 1280x1024x24" "${command[@]}"
fi
exec "${command[@]}"
