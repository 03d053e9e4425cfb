#!/usr/bin/env bash
# Sets authd up on this machine (as root): installs its settings under /etc/opt/SUNWstnr,
# writes the SecurID client placeholder /etc/sdace.txt, builds the libskey stand-in and
# creates the Unix accounts that tests and tries use (authdtest with password unix-secret,
# authdother with other-secret) and the folder that DEBUG=log writes to.
set -e
cd "$(dirname "$0")"
# libunixyp, built by Maven, needs crypt.h
[ -e /usr/include/crypt.h ] || { apt-get update -q && apt-get install -y -q libcrypt-dev; }
mkdir -p /etc/opt/SUNWstnr
cp -r conf/. /etc/opt/SUNWstnr/
[ -e /etc/sdace.txt ] || echo "# placeholder for the SecurID client's settings" > /etc/sdace.txt
for u in authdtest authdother; do
    id $u >/dev/null 2>&1 || useradd -M -s /usr/sbin/nologin $u
done
mkdir -p logs/javawebserver/sunnet
printf 'authdtest:unix-secret\nauthdother:other-secret\n' | chpasswd
gcc -shared -fPIC -DKEYS="\"$PWD/stubs/skeykeys.txt\"" -o stubs/libskey.so stubs/libskey.c
