#!/bin/sh
# Builds what is needed and starts the OSGi program in Apache Felix: the HTTP service, the pvcws-osgi
# bundle (proxy service and web service server) and the bundles of felix/bundles.list.
# Ports: HTTP_PORT (HTTP service, default 8080), WS_PORT (web service server, default 8081).
# Stop it with Ctrl-C.
set -e
cd "$(dirname "$0")"
M2="$HOME/.m2/repository"
HTTP_PORT="${HTTP_PORT:-8080}"
WS_PORT="${WS_PORT:-8081}"

jar_of() { # group:artifact:version -> path in ~/.m2
	echo "$1" | awk -F: -v m2="$M2" '{ g = $1; gsub(/\./, "/", g); print m2 "/" g "/" $2 "/" $3 "/" $2 "-" $3 ".jar" }'
}
fetch() {
	[ -f "$(jar_of "$1")" ] || mvn -B -q dependency:get -Dartifact="$1" -Dtransitive=false
}

bundles=$(grep -v '^[[:space:]]*#' felix/bundles.list | grep -v '^[[:space:]]*$')
modules=""
rebuilt=""
for b in $bundles; do
	case "$b" in
	*/*) m="${b%%/*}"
		if [ ! -f "$b" ] || [ -n "$(find "$m/src" "$m/pom.xml" -newer "$b" -type f | head -1)" ]; then
			modules="$modules,$m"
			rebuilt="$rebuilt $b"
		fi ;;
	esac
done
if [ -n "$modules" ]; then
	mvn -B -q install -DskipTests -pl "${modules#,}" -am
	touch $rebuilt # Maven leaves an unchanged jar as it was
fi
# A bundle jar built since the last start (here or by mvn install) empties the cache, so that the
# installed bundles are taken again from the new jars.
clean=none
for b in $bundles; do
	case "$b" in
	*/*) if [ ! -f target/felix-cache.stamp ] || [ "$b" -nt target/felix-cache.stamp ]; then clean=onFirstInit; fi ;;
	esac
done
mkdir -p target
touch target/felix-cache.stamp

start=""
for b in $bundles; do
	case "$b" in
	*/*) start="$start file:$PWD/$b" ;;
	*) fetch "$b"; start="$start file:$(jar_of "$b")" ;;
	esac
done
FELIX=org.apache.felix:org.apache.felix.main:7.0.5
fetch "$FELIX"

exec java -Dfelix.config.properties="file:$PWD/felix/config.properties" \
	-Dfelix.auto.start.1="${start# }" \
	-Dorg.osgi.framework.storage.clean="$clean" \
	-Dorg.osgi.service.http.port="$HTTP_PORT" \
	-Dcom.ibm.pvcws.osgi.port="$WS_PORT" \
	-jar "$(jar_of "$FELIX")"
