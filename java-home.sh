# Sourced by build.sh and run-eclipse.sh. Eclipse 4.38's JDT UI and Ant UI bundles need Java 21 or
# newer: keeps JAVA_HOME when it is such a JDK, else takes the oldest one under /usr/lib/jvm (the
# IDE's Java compliance follows it; at 25, JDT UI logs errors for its own comment templates).
java_major() {
    local major
    major=$(sed -n 's/^JAVA_VERSION="\([0-9]*\).*/\1/p' "$1/release" 2>/dev/null)
    echo "${major:-0}"
}
if [ "$(java_major "${JAVA_HOME:-/none}")" -lt 21 ]; then
    found=
    for jdk in /usr/lib/jvm/*; do
        major=$(java_major "$jdk")
        if [ "$major" -ge 21 ] && { [ -z "$found" ] || [ "$major" -lt "$(java_major "$found")" ]; }; then
            found=$jdk
        fi
    done
    if [ -z "$found" ]; then
        echo "A JDK 21 or newer is needed: set JAVA_HOME to one" >&2
        exit 1
    fi
    export JAVA_HOME=$found
fi
export PATH="$JAVA_HOME/bin:$PATH"
