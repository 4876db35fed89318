#!/usr/bin/env bash
# One-time machine setup (Debian 12): aapt v1 and the API 29 framework-res.apk for the resources,
# tesseract with its simplified-Chinese data for the OCR replacement in stubs/.
set -euo pipefail
need=()
command -v aapt >/dev/null || need+=(aapt)
[ -f /usr/share/android-framework-res/framework-res.apk ] || need+=(android-framework-res)
command -v tesseract >/dev/null || need+=(tesseract-ocr)
[ -n "$(find /usr/share/tesseract-ocr -name chi_sim.traineddata 2>/dev/null)" ] || need+=(tesseract-ocr-chi-sim)
if [ ${#need[@]} -gt 0 ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${need[@]}"
fi
