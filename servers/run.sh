#!/usr/bin/env bash
# Starts the servers over one fresh data folder, runs the command given, stops them, and exits with
# the command's status: Apache httpd (WebDAV) on 127.0.0.1:8642, with /secure/ for user "dav",
# password "dav", and the DASL SEARCH stand-in, stubs/DaslServer.java, on 127.0.0.1:8643.
set -u
here=$(cd "$(dirname "$0")" && pwd)
export DAV_RUN=$(mktemp -d) DAV_DATA=$(mktemp -d)
mkdir "$DAV_DATA/secure"
htpasswd -bcB "$DAV_RUN/users" dav dav 2>/dev/null || exit 1
[ "$(id -u)" != 0 ] || chown -R www-data:www-data "$DAV_RUN" "$DAV_DATA"
apache2 -f "$here/httpd.conf" -k start || exit 1
java "$here/../stubs/DaslServer.java" 8643 "$DAV_DATA" &
dasl=$!
for port in 8642 8643; do
    for i in $(seq 100); do (: </dev/tcp/127.0.0.1/$port) 2>/dev/null && break; sleep 0.1; done
done
"$@"
rc=$?
kill $dasl
apache2 -f "$here/httpd.conf" -k stop
exit $rc
