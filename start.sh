#!/usr/bin/env bash
# Builds the extension and runs it in Keycloak 14 on 127.0.0.1:8080; further options go to standalone.sh.
set -e
cd "$(dirname "$0")"
mvn -q package
[ -d target/keycloak-14.0.0 ] || mvn -q dependency:unpack -Dartifact=org.keycloak:keycloak-server-dist:14.0.0:tar.gz -DoutputDirectory=target
cp target/security-1.0.jar target/keycloak-14.0.0/standalone/deployments/
exec target/keycloak-14.0.0/bin/standalone.sh -b 127.0.0.1 -Dkeycloak.profile.feature.token_exchange=enabled "$@"
