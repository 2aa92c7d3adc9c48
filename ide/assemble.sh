#!/usr/bin/env bash
# Assembles the Eclipse 4.34 IDE that the plug-in runs in: the bundles that Maven copied into DIST/plugins,
# the plain jars among them wrapped as OSGi bundles with bnd, and DIST/configuration/config.ini.
# Given the plug-in's jar, Eclipse's p2 then installs that IDE with the plug-in's feature into DIST/../ide, and
# publishes the update site that the server stand-in serves (DIST/../update-site): the same jar at the server's build.
# Usage: assemble.sh DIST BND_JAR [PLUGIN_BUNDLE]   (called by the Maven build; see the README)
set -euo pipefail
dist=$1 bnd=$2 plugin=${3:-} src=$(cd "$(dirname "$0")/.." && pwd)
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

# config.ini: every bundle by reference; fragments and the launcher never started; simpleconfigurator started first,
# so that the IDE p2 installs from this one reads its bundles from bundles.info
{
  echo "osgi.bundles=$(for j in *.jar; do
      case $j in
        org.eclipse.osgi-*|org.eclipse.equinox.launcher-*|org.eclipse.osgi.compatibility.state-*) ;;
        org.eclipse.equinox.simpleconfigurator-*) echo "reference:file:$j@1:start";;
        org.eclipse.equinox.common-*|org.apache.felix.scr-*|org.eclipse.equinox.event-*) echo "reference:file:$j@2:start";;
        org.eclipse.core.runtime-*) echo "reference:file:$j@start";;
        *) echo "reference:file:$j";;
      esac; done | paste -sd, -)"
  echo "osgi.bundles.defaultStartLevel=4"
  echo "osgi.framework=file:plugins/$(ls org.eclipse.osgi-*.jar)"
  echo "osgi.framework.extensions=reference:file:$(ls org.eclipse.osgi.compatibility.state-*.jar)"
  echo "eclipse.product=org.eclipse.platform.ide"
  echo "eclipse.application=org.eclipse.ui.ide.workbench"
  echo "osgi.instance.area.default=@user.home/workspace"
  echo "p2.httpRule=allow" # the stand-in serves http only
} > ../config.ini.tmp
rm -rf ../configuration && mkdir -p ../configuration && mv ../config.ini.tmp ../configuration/config.ini
printf 'name=Eclipse Platform\nid=org.eclipse.platform\nversion=4.34.0\n' > ../.eclipseproduct
[[ -n $plugin ]] || exit 0

# p2's publisher and director, run in this IDE: this IDE (with its start levels and properties) and the plug-in's
# feature are published (their jars straight into the bundle pool DIST/../ide) and installed into the profile
# SDKProfile of DIST/../ide; the update site holds the feature with the same jar at the stand-in's server build
cd .. && target=$(cd .. && pwd) && work=$target/p2
rm -rf "$work" "$target/ide" "$target/update-site"
p2() { java -jar plugins/org.eclipse.equinox.launcher-*.jar -install "file:$PWD/" -configuration "file:$work/run/" -nosplash \
  -application "$@" >> "$work/p2.log" 2>&1 || { cat "$work/p2.log"; return 1; }; }
feature() { # VERSION: the feature and the plug-in's jar at that version, as the publisher reads them
  mkdir -p "$work/$1/plugins" "$work/$1/features/jetbrains.teamcity.feature_$1"
  cp "$plugin" "$work/$1/plugins/jetbrains.teamcity.core_$1.jar"
  printf 'Bundle-Version: %s\n' "$1" > "$work/$1.mf"
  jar ufm "$work/$1/plugins/jetbrains.teamcity.core_$1.jar" "$work/$1.mf" 2>/dev/null
  sed "s/0\.0\.0/$1/g" "$src/src/main/feature/feature.xml" > "$work/$1/features/jetbrains.teamcity.feature_$1/feature.xml"
}
mkdir -p "$work" && (cd "$work" && jar xf "$plugin" META-INF/MANIFEST.MF)
version=$(sed -n 's/^Bundle-Version: *\([^[:space:]]*\).*/\1/p' "$work/META-INF/MANIFEST.MF")
newer=${version%.*}.$(sed -n 's/^serverBuild *= *//p' "$src/stubs/server/standin/standin-data.txt")
feature "$version"
feature "$newer"
p2 org.eclipse.equinox.p2.publisher.InstallPublisher -source "$PWD" -id org.eclipse.platform.ide -name "Eclipse Platform" \
  -version 4.34.0 -flavor tooling -metadataRepository "file:$work/repo" -artifactRepository "file:$target/ide" -publishArtifacts
p2 org.eclipse.equinox.p2.publisher.FeaturesAndBundlesPublisher -source "$work/$version" -append \
  -metadataRepository "file:$work/repo" -artifactRepository "file:$target/ide" -publishArtifacts
p2 org.eclipse.equinox.p2.director -metadataRepository "file:$work/repo" -artifactRepository "file:$target/ide" \
  -installIU org.eclipse.platform.ide,jetbrains.teamcity.feature.feature.group -destination "$target/ide" -bundlepool "$target/ide" \
  -profile SDKProfile -p2.os linux -p2.ws gtk -p2.arch "$(uname -m)" -roaming
p2 org.eclipse.equinox.p2.publisher.FeaturesAndBundlesPublisher -source "$work/$newer" -compress \
  -metadataRepository "file:$target/update-site" -artifactRepository "file:$target/update-site" -publishArtifacts
