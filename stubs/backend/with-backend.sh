#!/usr/bin/env bash
# Runs the given command with the backend stand-in up: starts BackendStub in the background,
# waits for its ports, runs the command, then stops the server by its PID.
# The server's console (each request, each captcha code it issues) goes to .backend/backend.log.
set -u
cd "$(dirname "$0")/../.."
mkdir -p .backend
java -Djava.awt.headless=true stubs/backend/BackendStub.java stubs/backend/seed.txt .backend > .backend/backend.log 2>&1 &
PID=$!
trap 'kill $PID 2>/dev/null' EXIT
for i in $(seq 1 120); do
  if ! kill -0 $PID 2>/dev/null; then
    echo "backend stand-in failed to start:"; cat .backend/backend.log; exit 1
  fi
  if (echo > /dev/tcp/127.0.0.1/80) 2>/dev/null && (echo > /dev/tcp/127.0.0.1/443) 2>/dev/null; then
    break
  fi
  sleep 0.5
done
"$@"
