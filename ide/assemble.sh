#!/usr/bin/env bash
# Assembles the Eclipse 4.34 IDE that the plug-in runs in: the bundles that Maven copied into DIST/plugins,
# the plain jars among them wrapped as OSGi bundles with bnd, and DIST/configuration/config.ini.
# Usage: assemble.sh DIST BND_JAR [PLUGIN_BUNDLE]   (called by the Maven build; see the README)
set -euo pipefail
dist=$1 bnd=$2 plugin=${3:-}
cd "$dist/plugins"
wrap() { # jar bsn version
  local jar=$1 bsn=$2 ver=$3
  [[ -f $jar ]] || return 0
  printf 'Bundle-SymbolicName: %s\nBundle-Version: %s\nExport-Package: *;version=%s\nImport-Package: *;resolution:=optional\n' \
    "$bsn" "$ver" "$ver" > "$jar.bnd"
  java -jar "$bnd" wrap -f -p "$jar.bnd" -o "$bsn-$ver.jar" "$jar" >/dev/null
  rm -f "$jar" "$jar.bnd"
}
wrap batik-css-1.17.jar org.apache.batik.css 1.17.0
wrap batik-util-1.17.jar org.apache.batik.util 1.17.0
wrap batik-i18n-1.17.jar org.apache.batik.i18n 1.17.0
wrap batik-constants-1.17.jar org.apache.batik.constants 1.17.0
wrap xmlgraphics-commons-2.9.jar org.apache.xmlgraphics 2.9.0
wrap xml-apis-ext-1.3.04.jar org.w3c.css.sac 1.3.4
wrap commonmark-0.24.0.jar org.commonmark 0.24.0
wrap commonmark-ext-gfm-tables-0.24.0.jar org.commonmark-gfm-tables 0.24.0
wrap commons-jxpath-1.3.jar org.apache.commons.jxpath 1.3.0
wrap junit-4.13.2.jar org.junit 4.13.2
wrap hamcrest-core-1.3.jar org.hamcrest.core 1.3.0
rm -f batik-shared-resources-*.jar animal-sniffer-annotations-*.jar osgi.annotation-*.jar
[[ -z $plugin ]] || cp "$plugin" "jetbrains.teamcity.core.jar"

# config.ini: every bundle by reference; fragments and the launcher never started
{
  echo "osgi.bundles=$(for j in *.jar; do
      case $j in
        org.eclipse.osgi-*|org.eclipse.equinox.launcher-*) ;;
        org.eclipse.equinox.common-*|org.apache.felix.scr-*|org.eclipse.equinox.event-*) echo "reference:file:$j@2:start";;
        org.eclipse.core.runtime-*) echo "reference:file:$j@start";;
        *) echo "reference:file:$j";;
      esac; done | paste -sd, -)"
  echo "osgi.bundles.defaultStartLevel=4"
  echo "osgi.framework=file:plugins/$(ls org.eclipse.osgi-*.jar)"
  echo "eclipse.product=org.eclipse.platform.ide"
  echo "eclipse.application=org.eclipse.ui.ide.workbench"
  echo "osgi.instance.area.default=@user.home/workspace"
} > ../config.ini.tmp
rm -rf ../configuration && mkdir -p ../configuration && mv ../config.ini.tmp ../configuration/config.ini
