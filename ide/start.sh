#!/usr/bin/env bash
# Builds the plug-in, has p2 install the Eclipse 4.34 IDE with it (target/ide) and starts the IDE on a workspace.
# Usage: bash ide/start.sh [WORKSPACE]   (default ~/teamcity-workspace; under Xvfb when no DISPLAY is set)
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B -DskipTests package
dist=$PWD/target/ide
run=(java -jar "$(ls "$dist"/plugins/org.eclipse.equinox.launcher_*.jar)" -install "file:$dist/"
  -configuration "file:$dist/configuration/" -data "${1:-$HOME/teamcity-workspace}" -nosplash -consoleLog -clean)
if [[ -z ${DISPLAY:-} ]]; then
  run=(xvfb-run -a -s '-screen 0 1280x1024x24' "${run[@]}")
fi
# exit code 23: the workbench asks to be started again (after a plug-in update), as Eclipse's own launcher does it
until "${run[@]}"; code=$?; [[ $code -ne 23 ]]; do :; done
exit $code
