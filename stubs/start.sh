#!/usr/bin/env bash
# Starts the stand-ins that authd talks to, each in the background unless its port already
# answers. Their output, pids and data go to /tmp/authd-stubs (the audit records to audit.log).
set -e
cd "$(dirname "$0")"
out=/tmp/authd-stubs
mkdir -p $out
up() { (exec 3<>/dev/tcp/127.0.0.1/$1) 2>/dev/null; }
start() {
    local port=$1 name=$2
    shift 2
    up $port && return 0
    nohup java "$@" > $out/$name.out 2>&1 &
    echo $! > $out/$name.pid
    for i in $(seq 150); do up $port && return 0; sleep 0.2; done
    echo "stand-in $name did not start on port $port" >&2
    return 1
}
start 7950 LogServer LogServer.java 7950 $out/audit.log
jar=$out/unboundid-ldapsdk-7.0.3.jar
[ -e $jar ] || mvn -q -B dependency:copy -Dartifact=com.unboundid:unboundid-ldapsdk:7.0.3 -DoutputDirectory=$out
start 3890 LdapServer -cp $jar LdapServer.java 3890 dc=example,dc=com users.ldif
start 7944 Radius HelperDaemon.java radius 7944 radius.txt
start 7945 SafeWord HelperDaemon.java safeword 7945 safeword.txt
start 7943 Securid HelperDaemon.java securid 7943 securid.txt
start 7942 SafeWordUtil HelperDaemon.java safewordutil 7942 safeword.txt
