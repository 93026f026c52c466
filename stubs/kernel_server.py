#!/usr/bin/env python3
"""Stand-in for the kernel server: serves the kernels of kernels.json (beside this file) to the app.

Usage: python3 stubs/kernel_server.py PORT [DATA_FILE]
Every request is a POST, as WebHandler sends it:
  /<device name, URL-encoded>   -> JSON array of that device's kernels
  / with kernel=[kernel JSON]   -> records the user's overall and stability ratings
  / with error=...              -> keeps the error report and prints it to the log
  / with type=... (licence)     -> refused: empty answer
"""
import json
import os
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote_plus

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "kernels.json")
lock = threading.Lock()
kernels = []
reports = []


def rate(kernel_id, rating, avg_field, count_field):
    for k in kernels:
        if k["kernelid"] == kernel_id and rating > 0:
            count = k[count_field]
            k[avg_field] = round((k[avg_field] * count + rating) / (count + 1), 2)
            k[count_field] = count + 1


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        form = {key: values[0] for key, values in parse_qs(self.rfile.read(length).decode()).items()}
        device = unquote_plus(self.path.lstrip("/"))
        answer = ""
        with lock:
            if device:
                answer = json.dumps([k for k in kernels if k["device"] == device])
            elif "type" in form:
                answer = ""
            elif "error" in form:
                reports.append(form)
                print("error report: " + json.dumps(form), flush=True)
            elif "kernel" in form:
                for sent in json.loads(form["kernel"]):
                    rate(sent["kernelid"], sent.get("rateuser", 0), "rateuseravg", "rateusercnt")
                    rate(sent["kernelid"], sent.get("ratestable", 0), "ratestableavg", "ratestablecnt")
                print("rating: " + form["kernel"], flush=True)
        body = answer.encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    with open(sys.argv[2] if len(sys.argv) > 2 else DATA) as f:
        kernels = json.load(f)
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    print("kernel server listening on port %d" % server.server_port, flush=True)
    server.serve_forever()
