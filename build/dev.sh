#!/usr/bin/env bash
# A private build for one developer, so that several can build one work tree at once.
#   build/dev.sh NAME [maven arguments]      (default: test)
# It copies pom.xml to pom-NAME.xml with its own build folder target-NAME, writes that copy's
# exclude list with ../shared/peel.py (target-NAME/peel.txt lists what is left out and why), then
# runs Maven on the copy. pom.xml itself is left alone.
set -euo pipefail
cd "$(dirname "$0")/.."
name=$1; shift
dir=target-$name
pom=pom-$name.xml
sed "s|<directory>\${project.basedir}/target</directory>|<directory>\${project.basedir}/$dir</directory>|" pom.xml > "$pom"
mvn -q -f "$pom" generate-sources
python3 ../shared/peel.py --cp "$(cat "$dir/classpath.txt"):$dir/classes" --release 17 --pom "$pom" \
    src/main/java "$dir/generated-sources/r" stubs > "$dir/peel.txt"
if [ $# -eq 0 ]; then set -- test; fi
mvn -q -f "$pom" "$@"
