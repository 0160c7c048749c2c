#!/bin/sh
# Makes the test data of the Certificate*Test classes with openssl (run once; the outputs are committed):
# ca.der (RSA 1024, self-signed, sha1WithRSA), rsa.der (RSA 512, md5WithRSA by ca), dsa.der (DSA 1024/160,
# sha1WithRSA by ca), expired.der (rsa key, dsaWithSHA1 by dsa, 2000-2001), future.der (rsa key,
# sha1WithRSA by ca, from 2100), rsa.key (PKCS#1), dsa.key (version, p, q, g, y, x), full.crl (by ca,
# CRL number 1, revokes rsa, next update one second after it was made) and delta.crl (CRL number 2,
# delta of 1, revokes rsa and dsa, next update in 100 years).
set -e
out=$(cd "$(dirname "$0")" && pwd)
cd "$(mktemp -d)"
mkdir db && : > db/index && echo 01 > db/serial && echo 01 > db/crlnumber
cat > ca.cnf <<'CNF'
[ca]
default_ca = db
[db]
database = db/index
serial = db/serial
crlnumber = db/crlnumber
new_certs_dir = .
policy = any
unique_subject = no
default_md = sha1
[any]
countryName = optional
organizationName = optional
commonName = supplied
[delta]
2.5.29.27 = critical,DER:02:01:01
CNF
# plain.crl (by dsa, no CRL number, revokes expired, next update in 100 years) and kept.der (rsa key,
# dsaWithSHA1 by dsa, serial 5), made from the committed dsa, rsa and expired files: as the CA key of
# the rest is not kept, `make-certs.sh plain` makes these two alone.
plain() {
  mkdir plain && cd plain && mkdir db && : > db/index
  printf '[ca]\ndefault_ca = db\n[db]\ndatabase = db/index\ndefault_md = sha1\n' > ca.cnf
  openssl req -new -key "$out/rsa.key" -subj "/CN=kept" -out kept.csr
  openssl x509 -req -in kept.csr -CA "$out/dsa.der" -CAkey "$out/dsa.key" -set_serial 5 -sha1 -days 36500 -outform DER -out "$out/kept.der"
  openssl ca -config ca.cnf -cert "$out/dsa.der" -keyfile "$out/dsa.key" -revoke "$out/expired.der"
  openssl ca -config ca.cnf -gencrl -cert "$out/dsa.der" -keyfile "$out/dsa.key" -crldays 36500 -out plain.pem
  openssl crl -in plain.pem -outform DER -out "$out/plain.crl"
}
if [ "$1" = plain ]; then plain; exit; fi
openssl genrsa -out ca.pem 1024
openssl req -x509 -new -key ca.pem -sha1 -days 36500 -subj "/C=US/O=Example/CN=Test CA" -out ca.crt
openssl genrsa -out rsa.pem 512
openssl genpkey -genparam -algorithm DSA -pkeyopt dsa_paramgen_bits:1024 -pkeyopt dsa_paramgen_q_bits:160 -out dsap.pem
openssl genpkey -paramfile dsap.pem -out dsa.pem
sign() { # name key issuer-cert issuer-key digest dates...
  n=$1 k=$2 c=$3 ck=$4 md=$5; shift 5
  openssl req -new -key $k -subj "/CN=$n" -out $n.csr
  openssl ca -config ca.cnf -batch -notext -cert $c -keyfile $ck -md $md -in $n.csr -out $n.crt "$@"
  openssl x509 -in $n.crt -outform DER -out "$out/$n.der"
}
sign rsa rsa.pem ca.crt ca.pem md5 -days 36500
sign dsa dsa.pem ca.crt ca.pem sha1 -days 36500
sign expired rsa.pem dsa.crt dsa.pem sha1 -startdate 20000101000000Z -enddate 20010101000000Z
sign future rsa.pem ca.crt ca.pem sha1 -startdate 21000101000000Z -enddate 21010101000000Z
openssl x509 -in ca.crt -outform DER -out "$out/ca.der"
openssl rsa -in rsa.pem -traditional -outform DER -out "$out/rsa.key"
openssl dsa -in dsa.pem -outform DER -out "$out/dsa.key"
crl() { openssl ca -config ca.cnf -gencrl -cert ca.crt -keyfile ca.pem -md sha1 "$@"; }
openssl ca -config ca.cnf -cert ca.crt -keyfile ca.pem -revoke rsa.crt
crl -crlsec 1 -out full.pem
openssl ca -config ca.cnf -cert ca.crt -keyfile ca.pem -revoke dsa.crt
sleep 2
crl -crldays 36500 -crlexts delta -out delta.pem
openssl crl -in full.pem -outform DER -out "$out/full.crl"
openssl crl -in delta.pem -outform DER -out "$out/delta.crl"
plain
# wide.der / wide.key: a self-signed 1024-bit RSA certificate and its PKCS#1 key, for the
# export suites' temporary RSA key (made apart from the above):
#   openssl req -x509 -newkey rsa:1024 -nodes -sha1 -days 36500 -subj "/CN=Wide RSA" -keyout w.pem -out w.crt
#   openssl x509 -in w.crt -outform DER -out wide.der; openssl rsa -in w.pem -traditional -outform DER -out wide.key
