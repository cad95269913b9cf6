#!/usr/bin/env bash
# Starts the document archive's SMB share (smb.conf beside this file) with Debian's samba (apt-get install samba), as root;
# smbd stays in the foreground. The share's user is the archive's (ABPRSV2F.UTENS2 adexdoc); its password is what the
# program hands over: ABDECSTR, which decodes the stored one, is the host's own program and runs nothing here, so empty.
set -e
conf="$(cd "$(dirname "$0")" && pwd)/smb.conf"
mkdir -p /tmp/adex-smb/{archivio,private,lock,state,cache}
id -u adexdoc >/dev/null 2>&1 || useradd -M -s /usr/sbin/nologin adexdoc
chown adexdoc /tmp/adex-smb/archivio
printf '\n\n' | smbpasswd -c "$conf" -s -a adexdoc >/dev/null
exec smbd --foreground --no-process-group --configfile="$conf"
