#!/usr/bin/env python3
"""Replacement for the PC software that the app talks to on port 5000.

- GET /scan answers [{"ip", "mac", "hostname"}] for the hosts this machine really sees: its own
  IPv4 interfaces and its neighbour table (/proc/net/arp), each with its reverse-DNS name.
- GET /veille, /sonnerie, /lock, /offmonitor, /onmonitor would command the PC: this stand-in only
  prints the command it got and answers 200.
Usage: pc_software.py [ADDRESS] (HTTP on ADDRESS:5000, all addresses by default).
"""
import json, socket, subprocess, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

COMMANDS = {'veille', 'sonnerie', 'lock', 'offmonitor', 'onmonitor'}


def hostname(ip):
    try:
        return socket.gethostbyaddr(ip)[0]
    except OSError:
        return 'Inconnu'


def seen_hosts():
    hosts = {}
    for line in subprocess.run(['ip', '-o', '-4', 'addr'], capture_output=True, text=True).stdout.splitlines():
        fields = line.split()
        ip = fields[3].split('/')[0]
        with open('/sys/class/net/%s/address' % fields[1]) as f:
            hosts[ip] = f.read().strip()
    with open('/proc/net/arp') as f:
        for line in f.readlines()[1:]:
            fields = line.split()
            if fields[3] != '00:00:00:00:00:00':
                hosts[fields[0]] = fields[3]
    return [{'ip': ip, 'mac': mac.upper(), 'hostname': hostname(ip)} for ip, mac in hosts.items()]


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        command = self.path.strip('/')
        if command == 'scan':
            body = json.dumps(seen_hosts()).encode()
        elif command in COMMANDS:
            print('commande reçue :', command, flush=True)
            body = b'OK'
        else:
            return self.send_error(404)
        self.send_response(200)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)


ThreadingHTTPServer((sys.argv[1] if len(sys.argv) > 1 else '', 5000), Handler).serve_forever()
