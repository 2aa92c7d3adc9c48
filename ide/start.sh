#!/usr/bin/env bash
# Builds the plug-in, assembles the Eclipse 4.34 IDE with it (target/eclipse) and starts the IDE on a workspace.
# Usage: bash ide/start.sh [WORKSPACE]   (default ~/teamcity-workspace; under Xvfb when no DISPLAY is set)
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B -DskipTests package
bash ide/assemble.sh target/eclipse target/tools/bnd.jar "$(ls "$PWD"/target/jetbrains.teamcity.core-*.jar)"
dist=$PWD/target/eclipse
run=(java -jar "$(ls "$dist"/plugins/org.eclipse.equinox.launcher-*.jar)" -install "file:$dist/"
  -configuration "file:$dist/configuration/" -data "${1:-$HOME/teamcity-workspace}" -nosplash -consoleLog -clean)
if [[ -z ${DISPLAY:-} ]]; then
  exec xvfb-run -a -s '-screen 0 1280x1024x24' "${run[@]}"
fi
exec "${run[@]}"
