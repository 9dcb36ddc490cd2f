#!/bin/sh
# Lays out the FacturaScripts INSTALL STAND-IN (replaces a real FacturaScripts server install) into
# TARGET: copies vendor/ and Core/ from here, creates Plugins/ Dinamic/ MyFiles/, and optionally sets
# the core version returned by Core/Kernel.php.   Usage: install.sh TARGET [CORE_VERSION]
set -eu
[ $# -ge 1 ] || { echo "usage: $0 TARGET [CORE_VERSION]" >&2; exit 2; }
here=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$1/Plugins" "$1/Dinamic" "$1/MyFiles"
cp -R "$here/vendor" "$here/Core" "$1/"
[ -z "${2:-}" ] || sed -i "0,/return [0-9.][0-9.]*;/s//return $2;/" "$1/Core/Kernel.php"
