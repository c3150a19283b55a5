#!/bin/bash
# Builds, then runs the suite in a fresh network namespace that has only loopback (multicast and
# broadcast kept on it), with the stand-ins of stubs/ listening there. Extra arguments go to
# Surefire, e.g. -Dtest=StartActivityTest.
set -e
cd "$(dirname "$0")/.."
mvn -B -q test-compile
# Resolves Surefire's JUnit provider while the registry can still be reached.
mvn -B -q dependency:resolve-plugins dependency:get -Dartifact=org.apache.maven.surefire:surefire-junit4:3.2.5
T=target
[ -f $T/stubs.p12 ] || keytool -genkeypair -keystore $T/stubs.p12 -storetype PKCS12 -storepass changeit \
  -alias stubs -keyalg RSA -dname CN=stubs -validity 3650 -ext SAN=dns:license-server.example,dns:script.google.com
openssl pkcs12 -in $T/stubs.p12 -passin pass:changeit -nodes -out $T/stubs.pem 2>/dev/null
printf '127.0.0.2 license-server.example\n127.0.0.3 script.google.com\n' > $T/hosts
exec unshare -n bash -c '
  set -e
  ip link set lo up; ip link set lo multicast on
  # Only 127.0.0.0/24 is local, so that 127.0.1.0/24 is a subnet where no host answers.
  ip addr del 127.0.0.1/8 dev lo; ip addr add 127.0.0.1/24 dev lo
  ip route add 224.0.0.0/4 dev lo; ip route add broadcast 255.255.255.255 dev lo table local
  python3 stubs/licence_server.py 127.0.0.2 target/stubs.pem > target/licence_server.log 2>&1 &
  python3 stubs/apps_script.py 127.0.0.3 target/stubs.pem > target/apps_script.log 2>&1 &
  python3 stubs/pc_software.py 127.0.0.1 > target/pc_software.log 2>&1 &
  sleep 1
  mvn -B -o surefire:test "$@"' bash "$@"
