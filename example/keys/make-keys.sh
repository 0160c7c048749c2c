#!/bin/sh
# Makes the example's key files once with openssl (the outputs are committed): a self-signed
# 1024-bit RSA server certificate (server.der) and its PKCS#1 private key (server.key).
set -e
cd "$(dirname "$0")"
openssl req -x509 -newkey rsa:1024 -nodes -sha1 -days 36500 -subj "/O=Example/CN=localhost" -keyout key.pem -out cert.pem
openssl x509 -in cert.pem -outform DER -out server.der
openssl rsa -in key.pem -traditional -outform DER -out server.key
rm key.pem cert.pem
