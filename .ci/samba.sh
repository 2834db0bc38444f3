#!/usr/bin/env bash
# Starts Debian's samba (smbd) on 127.0.0.1:445 for the SMB tests: share "Obmen" (guest, writable)
# on $SAMBA_BASE/Obmen. jcifs 1.3.17 speaks SMB1 only, hence "server min protocol = NT1".
# Run as root. Idempotent: a running smbd of this setup is left as it is.
set -euo pipefail
BASE=${SAMBA_BASE:-/tmp/armcassa-samba}
mkdir -p "$BASE"/Obmen "$BASE"/run "$BASE"/lock "$BASE"/state "$BASE"/cache "$BASE"/private "$BASE"/log
chmod 0777 "$BASE/Obmen"
cat > "$BASE/smb.conf" <<CONF
[global]
   server role = standalone server
   server min protocol = NT1
   interfaces = 127.0.0.1
   bind interfaces only = yes
   smb ports = 445
   disable netbios = yes
   map to guest = Bad User
   restrict anonymous = 0
   load printers = no
   printcap name = /dev/null
   pid directory = $BASE/run
   lock directory = $BASE/lock
   state directory = $BASE/state
   cache directory = $BASE/cache
   private dir = $BASE/private
   log file = $BASE/log/smbd.log
[Obmen]
   path = $BASE/Obmen
   guest ok = yes
   read only = no
   create mask = 0666
   directory mask = 0777
CONF
PIDF=$(ls "$BASE"/run/smbd*.pid 2>/dev/null | head -1 || true)
if [ -n "$PIDF" ] && kill -0 "$(cat "$PIDF")" 2>/dev/null; then
  exit 0
fi
/usr/sbin/smbd -D -s "$BASE/smb.conf"
for i in $(seq 1 50); do
  if (exec 3<>/dev/tcp/127.0.0.1/445) 2>/dev/null; then exit 0; fi
  sleep 0.2
done
echo "samba.sh: smbd did not start, see $BASE/log/smbd.log" >&2
exit 1
