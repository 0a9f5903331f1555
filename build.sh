#!/usr/bin/env bash
# Builds every module and runs every test. The wrapped Ant and Batik bundles are installed first:
# the Tycho build resolves its target platform from them. The tests run inside the Eclipse
# workbench and need a display (xvfb-run -a bash build.sh where there is none). Maven runs on a
# JDK 21 or newer (java-home.sh); the plug-in is still built for Java 17.
set -euo pipefail
cd "$(dirname "$0")"
source java-home.sh
mvn -B -q -f wrappers/pom.xml install
mvn -B verify "$@"
