#!/usr/bin/env python3
"""Stand-in for the licence server (StartActivity.verifyLicense, https://license-server.example/...).

It always refuses: every POST {"action", "key"} gets {"valid": false, "message": ...}. It makes no
key and lets none pass. Usage: licence_server.py ADDRESS CERT.pem (HTTPS on ADDRESS:443).
"""
import json, ssl, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        request = json.loads(self.rfile.read(int(self.headers.get('Content-Length', 0))) or b'{}')
        print('licence check', request.get('action'), request.get('key'), flush=True)
        body = json.dumps({'valid': False, 'message': 'Clé de licence invalide ou inconnue.'}).encode()
        self.send_response(200)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)


server = ThreadingHTTPServer((sys.argv[1], 443), Handler)
context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
context.load_cert_chain(sys.argv[2])
server.socket = context.wrap_socket(server.socket, server_side=True)
server.serve_forever()
