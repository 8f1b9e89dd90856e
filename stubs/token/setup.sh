#!/usr/bin/env bash
# Stand-in for the smart-card token: makes a SoftHSM2 token (a real PKCS#11 token) in the folder
# given, with the user PIN, the SO PIN (the PUK), and an RSA key with its X.509 certificate under
# one CKA_ID, the certificate fit for signing and for client authentication.
set -euo pipefail
dir=$1
pin=${TOKEN_PIN:-12345678}
puk=${TOKEN_PUK:-87654321}
module=/usr/lib/softhsm/libsofthsm2.so
rm -rf "$dir"; mkdir -p "$dir/tokens"
printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\nlog.level = ERROR\n' "$dir" > "$dir/softhsm2.conf"
export SOFTHSM2_CONF=$dir/softhsm2.conf
softhsm2-util --init-token --free --label "DigitalDNA" --pin "$pin" --so-pin "$puk" > /dev/null
cat > "$dir/cert.cnf" <<CNF
[req]
distinguished_name = dn
prompt = no
x509_extensions = ext
[dn]
CN = Mario Rossi
O = Firma Facil Test
C = EC
[ext]
basicConstraints = CA:FALSE
keyUsage = critical, digitalSignature, nonRepudiation, keyEncipherment
extendedKeyUsage = clientAuth, emailProtection
CNF
openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -keyout "$dir/key.pem" -out "$dir/cert.pem" -config "$dir/cert.cnf" 2> /dev/null
openssl pkcs8 -topk8 -nocrypt -in "$dir/key.pem" -outform DER -out "$dir/key.der"
openssl x509 -in "$dir/cert.pem" -outform DER -out "$dir/cert.der"
openssl rsa -in "$dir/key.pem" -pubout -outform DER -out "$dir/pub.der" 2> /dev/null
tool() { pkcs11-tool --module "$module" --login --pin "$pin" "$@" > /dev/null 2>&1; }
tool --write-object "$dir/key.der" --type privkey --id 01 --label "Mario Rossi" --usage-sign
tool --write-object "$dir/pub.der" --type pubkey --id 01 --label "Mario Rossi"
tool --write-object "$dir/cert.der" --type cert --id 01 --label "Mario Rossi"
touch "$dir/.done"
