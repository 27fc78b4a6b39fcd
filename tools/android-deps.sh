#!/bin/bash
# Regenerates the <!-- BEGIN android-deps --> ... <!-- END android-deps --> block of pom.xml
# from android-deps.txt. Run after changing android-deps.txt; commit pom.xml.
set -euo pipefail
cd "$(dirname "$0")/.."
tmp=$(mktemp)
java tools/AndroidDeps.java android-deps.txt pom.xml > "$tmp"
awk -v f="$tmp" '
  /<!-- BEGIN android-deps/ { while ((getline l < f) > 0) print l; skip=1; next }
  /<!-- END android-deps -->/ { skip=0; next }
  !skip { print }' pom.xml > pom.xml.new
mv pom.xml.new pom.xml; rm -f "$tmp"
echo "pom.xml: $(grep -c '<type>aar</type>' pom.xml) AAR dependencies"
