#!/usr/bin/env python3
"""Stand-in for the Apps Script web app (https://script.google.com/macros/s/.../exec).

- GET ?action=manuf (SettingsDialogFragment) answers {"success": true, "downloadUrl": ...} pointing
  at its own /manuf.gz, which serves stubs/manuf gzipped (the manufacturer database format).
- POST {query, system_instruction} (SaveActivity) answers {"text": ...}. The AI service behind it is
  not rebuilt: the text is computed from the devices listed in system_instruction, a count and their
  names, or, when the query asks for a JSON object, MAC -> a name made from that device's data.
Usage: apps_script.py ADDRESS CERT.pem (HTTPS on ADDRESS:443).
"""
import gzip, json, os, ssl, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

MANUF = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'manuf')


def suggested_name(device):
    if device.get('ip', 'N/A') != 'N/A':
        return 'Hôte ' + device['ip'].split('.')[-1]
    return 'Appareil ' + device.get('mac', '')[-5:].replace(':', '')


class Handler(BaseHTTPRequestHandler):
    def answer(self, body, kind='application/json'):
        self.send_response(200)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        if self.path.startswith('/manuf.gz'):
            with open(MANUF, 'rb') as f:
                return self.answer(gzip.compress(f.read()), 'application/gzip')
        if 'action=manuf' in self.path:
            return self.answer(json.dumps({'success': True, 'downloadUrl': 'https://%s/manuf.gz' % self.headers['Host']}).encode())
        self.send_error(404)

    def do_POST(self):
        request = json.loads(self.rfile.read(int(self.headers.get('Content-Length', 0))))
        instruction = request.get('system_instruction', '')
        devices = json.loads(instruction[instruction.index('['):]) if '[' in instruction else []
        if 'objet JSON' in request.get('query', ''):
            text = json.dumps({d['mac']: suggested_name(d) for d in devices}, ensure_ascii=False)
        else:
            text = 'Le scan contient %d appareils : %s.' % (len(devices), ', '.join(d['name'] for d in devices))
        self.answer(json.dumps({'text': text}, ensure_ascii=False).encode())


server = ThreadingHTTPServer((sys.argv[1], 443), Handler)
context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
context.load_cert_chain(sys.argv[2])
server.socket = context.wrap_socket(server.socket, server_side=True)
server.serve_forever()
