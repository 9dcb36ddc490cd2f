#!/bin/sh
# Starts OkoGit's test PEERS on this machine, idempotently (safe to run again). Run as root.
#  - sshd on 127.0.0.1:$PEER_SSH_PORT (default 2222), root key login only, own pid file;
#  - a client key ~/.ssh/id_ed25519 (created if missing), authorized for root;
#  - Host alias $PEER_HOST (default okogit-peer) in ~/.ssh/config, so `ssh okogit-peer` and
#    `rsync -a x okogit-peer:/tmp/y` work non-interactively;
#    (~ is the invoking user's home: with `sudo stubs/peers.sh` it is $SUDO_USER's, else root's)
#  - if FS_ROOT is set: the FacturaScripts API stand-in on 127.0.0.1:$FS_PORT (default 8089),
#    token $FS_TOKEN, from stubs/facturascripts-api/router.php (log /tmp/okogit-fs-api.log).
# The podman stand-in is not a daemon: put stubs/bin on PATH (export PATH="$PWD/stubs/bin:$PATH").
set -eu
PORT=${PEER_SSH_PORT:-2222}; HOST=${PEER_HOST:-okogit-peer}; PID=/run/okogit-peer-sshd.pid
here=$(cd "$(dirname "$0")" && pwd)
[ "$(id -u)" = 0 ] || { echo "peers.sh: run as root" >&2; exit 1; }
alive() { [ -f "$1" ] && kill -0 "$(cat "$1")" 2>/dev/null; }

U=${SUDO_USER:-root}; C=$(getent passwd "$U" | cut -d: -f6)/.ssh; R=$(getent passwd root | cut -d: -f6)/.ssh
ssh-keygen -A >/dev/null
mkdir -p /run/sshd "$C" "$R" && chmod 700 "$C" "$R"
if ! alive "$PID"; then
  /usr/sbin/sshd -p "$PORT" -o ListenAddress=127.0.0.1 -o PidFile="$PID" \
    -o PermitRootLogin=prohibit-password -o PasswordAuthentication=no -o PubkeyAuthentication=yes
fi
[ -f "$C/id_ed25519" ] || ssh-keygen -q -t ed25519 -N '' -C okogit-peer -f "$C/id_ed25519"
touch "$R/authorized_keys" "$C/config" && chmod 600 "$R/authorized_keys" "$C/config"
grep -qxF "$(cat "$C/id_ed25519.pub")" "$R/authorized_keys" || cat "$C/id_ed25519.pub" >> "$R/authorized_keys"
grep -qx "Host $HOST" "$C/config" || printf '%s\n' "Host $HOST" "  HostName 127.0.0.1" "  Port $PORT" \
  "  User root" "  IdentityFile ~/.ssh/id_ed25519" "  StrictHostKeyChecking no" \
  "  UserKnownHostsFile /dev/null" "  BatchMode yes" "  LogLevel ERROR" >> "$C/config"
chown -R "$U:" "$C"

if [ -n "${FS_ROOT:-}" ] && ! alive /run/okogit-fs-api.pid; then
  cd "$here/facturascripts-api"
  FS_ROOT=$FS_ROOT FS_TOKEN=${FS_TOKEN:-} nohup php -S "127.0.0.1:${FS_PORT:-8089}" router.php \
    >/tmp/okogit-fs-api.log 2>&1 &
  echo $! > /run/okogit-fs-api.pid
fi
as() { if [ "$U" = root ]; then "$@"; else su "$U" -c "$*"; fi; }
for i in 1 2 3 4 5 6 7 8 9 10; do as ssh "$HOST" true 2>/dev/null && break; sleep 0.5; done
as ssh "$HOST" true || { echo "peers.sh: ssh $HOST does not answer" >&2; exit 1; }
echo "peers.sh: ssh $HOST OK (127.0.0.1:$PORT)${FS_ROOT:+, FS API on http://127.0.0.1:${FS_PORT:-8089} (FS_ROOT=$FS_ROOT)}"
