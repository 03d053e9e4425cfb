#!/usr/bin/env bash
# Sets authd up, starts the stand-ins and runs authd in Jetty on port 8080.
set -e
cd "$(dirname "$0")"
bash setup.sh
bash stubs/start.sh
exec mvn -B jetty:run
