#!/usr/bin/env bash
# Stops the stand-ins that start.sh started.
for f in /tmp/authd-stubs/*.pid; do
    [ -e "$f" ] && kill "$(cat "$f")" 2>/dev/null
    rm -f "$f"
done
exit 0
