"""Stands in for the SDK's backend: python3 backend_server.py PORT PUBLIC_ID SECRET_KEY"""
import hashlib, hmac, json, sys, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

devices = {}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers["Content-Length"]))
        path, data, answer, status = self.path.split("api/client/")[-1], json.loads(body), {}, 200
        if self.headers["X-Public-Id"] != sys.argv[2] or self.headers["X-Signature"] != hmac.new(
                sys.argv[3].encode(), self.headers["X-Request-Time"].encode() + body, hashlib.sha256).hexdigest():
            status = 401
        elif path == "devices/registration":
            devices[data["deviceId"]] = data["name"]
        elif path not in ("devices/context", "systems/heartbeat") or data.get("clientId") not in devices:
            status = 404
        elif path == "systems/heartbeat":
            answer = {"serverTime": int(time.time() * 1000)}
        print(self.path, status, body.decode(), flush=True)
        self.send_response(status)
        self.end_headers()
        self.wfile.write(json.dumps(answer).encode())

    def log_message(self, *args):
        pass


ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
