#!/bin/sh
# Starts the stand-in server (stubs/StandIn.java) in the background, stopping one that an
# earlier call started, and waits until it answers. Options are passed on to StandIn.
cd "$(dirname "$0")/.." || exit 1
mkdir -p stubs/work
if [ -f stubs/work/standin.pid ]; then kill "$(cat stubs/work/standin.pid)" 2>/dev/null; sleep 1; fi
java stubs/StandIn.java "$@" > stubs/work/standin.log 2>&1 &
echo $! > stubs/work/standin.pid
for i in $(seq 1 240); do
    if curl -sf --cacert stubs/work/standin.pem --resolve game-site.example:443:127.0.0.1 \
            https://game-site.example/download/launcher.json > /dev/null 2>&1; then
        echo "Stand-in server running (pid $(cat stubs/work/standin.pid))"
        exit 0
    fi
    sleep 0.5
done
cat stubs/work/standin.log
exit 1
