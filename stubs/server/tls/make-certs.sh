#!/usr/bin/env bash
# Makes the stand-in CA whose certificates the app pins (src/main/assets/cj_*.cer, DER) and the
# stand-in server's TLS key and chain (standin-server.p12, password "standin"): the server
# certificate (run.mocky.io, 127.0.0.1) is issued by cj_sub under cj_root. The CA keys are thrown
# away; run again to make a new set.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
assets=$here/../../../src/main/assets
work=$(mktemp -d); trap 'rm -rf "$work"' EXIT
cd "$work"
ca() { # name subject [issuer]
    openssl req -new -newkey rsa:2048 -nodes -keyout $1.key -subj "/CN=$2/O=Stand-in CA/C=EC" -out $1.csr 2>/dev/null
    printf 'basicConstraints=critical,CA:TRUE\nkeyUsage=critical,keyCertSign,cRLSign\n' > ca.ext
    if [ -z "${3:-}" ]; then
        openssl x509 -req -in $1.csr -signkey $1.key -days 7300 -extfile ca.ext -out $1.pem 2>/dev/null
    else
        openssl x509 -req -in $1.csr -CA $3.pem -CAkey $3.key -CAcreateserial -days 7300 -extfile ca.ext -out $1.pem 2>/dev/null
    fi
    openssl x509 -in $1.pem -outform DER -out "$assets/$1.cer"
}
ca cj_root "Stand-in Root CA"
ca cj_sub "Stand-in Sub CA" cj_root
ca cj_new_root "Stand-in New Root CA"
ca cj_loc "Stand-in Local CA"
ca cj_dev_root "Stand-in Dev Root CA"
ca cj_dev_sub "Stand-in Dev Sub CA" cj_dev_root
openssl req -new -newkey rsa:2048 -nodes -keyout server.key -subj "/CN=run.mocky.io/O=Stand-in server/C=EC" -out server.csr 2>/dev/null
printf 'subjectAltName=DNS:run.mocky.io,DNS:localhost,IP:127.0.0.1\nextendedKeyUsage=serverAuth\n' > server.ext
openssl x509 -req -in server.csr -CA cj_sub.pem -CAkey cj_sub.key -CAcreateserial -days 7300 -extfile server.ext -out server.pem 2>/dev/null
cat cj_sub.pem cj_root.pem > chain.pem
openssl pkcs12 -export -in server.pem -inkey server.key -certfile chain.pem -name standin -passout pass:standin -out "$here/standin-server.p12"
