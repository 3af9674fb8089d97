#!/usr/bin/env bash
# Starts the real Eclipse 4.26 IDE (Debian's bundles, the few Maven Central bundles that the build
# copies to target/host, the Equinox launcher) with the built plug-in, on a workspace folder.
# Usage: ./start.sh [workspace folder]   (after mvn -B verify; the default folder is ./workspace)
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
workspace=$(realpath -m "${1:-workspace}")
config="$here/target/ide/configuration"
mkdir -p "$config" "$workspace"

bundles=
for jar in /usr/lib/eclipse/plugins/*.jar; do
	case "$(basename "$jar")" in
	org.eclipse.osgi_*|org.eclipse.equinox.launcher_*) continue ;;
	org.eclipse.equinox.common_*|org.eclipse.core.runtime_*|org.eclipse.equinox.event_*) start=@2:start ;;
	*) start= ;;
	esac
	bundles="$bundles,reference:file:$jar$start"
done
for jar in atinject-jsr330-api-1.0 batik-css batik-util batik-i18n batik-gui-util batik-dom batik-xml \
	batik-parser batik-awt-util xml-apis-ext-1.4.01 geronimo-annotation-1.3-spec icu4j-60.2 jna-5.13.0 \
	jna-platform-5.13.0 commons-io commons-logging-1.2 xml-apis-1.3.04 commons-jxpath xz-1.9; do
	bundles="$bundles,reference:file:/usr/share/java/$jar.jar"
done
bundles="$bundles,reference:file:/usr/share/java/org.apache.felix.scr.jar@2:start"
for jar in "$here"/target/host/*.jar "$here"/target/drarevio-*.jar; do
	bundles="$bundles,reference:file:$jar"
done

cat > "$config/config.ini" <<INI
osgi.bundles=${bundles#,}
osgi.bundles.defaultStartLevel=4
eclipse.application=org.eclipse.ui.ide.workbench
INI

exec java -jar /usr/lib/eclipse/plugins/org.eclipse.equinox.launcher_*.jar -install /usr/lib/eclipse \
	-configuration "$config" -data "$workspace" -clean -consoleLog
