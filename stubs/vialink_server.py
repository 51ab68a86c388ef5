#!/usr/bin/env python3
"""Stand-in for the link server that the SDK talks to, which can't be had here: standard library
only, data kept in memory. python3 stubs/vialink_server.py [PORT] listens on 127.0.0.1 (port 0: a
free one) and prints the port alone on its first line."""
import json
import secrets
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

links = {}   # short code -> every field the link was created with, plus short_code and link_id
orders = {}  # order id -> payment event id
clicks = []  # [short code, client address, time, used by a match], oldest first
lock = threading.Lock()


def link_data(link):
    return {"path": link["path"], "params": link.get("data") or {},
            "short_code": link["short_code"], "link_id": link["link_id"]}


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body, content_type="application/json", headers=()):
        data = json.dumps(body).encode() if content_type == "application/json" else body
        self.send_response(status)
        for header in (("Content-Type", content_type), ("Content-Length", str(len(data))), *headers):
            self.send_header(*header)
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        code = self.path.rpartition("/")[2]
        api = self.path.startswith("/links/")
        if api and not self.headers.get("X-API-Key"):
            return self.answer(401, {"error": "missing API key"})
        if code not in links:
            return self.answer(404, {"error": "unknown link"})
        link = links[code]
        if api:
            return self.answer(200, link_data(link))
        with lock:
            clicks.append([code, self.client_address[0], time.time(), False])
        if link.get("web_url"):
            return self.answer(302, b"", "text/html", [("Location", link["web_url"])])
        self.answer(200, b"<p>Open this link in the app.</p>", "text/html")

    def do_POST(self):
        if not self.headers.get("X-API-Key"):
            return self.answer(401, {"error": "missing API key"})
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        except ValueError:
            return self.answer(400, {"error": "body is not JSON"})
        with lock:
            if self.path == "/links":
                if not str(body.get("path", "")).startswith("/"):
                    return self.answer(400, {"error": "path must start with /"})
                code = secrets.token_urlsafe(6)
                while code in links:
                    code = secrets.token_urlsafe(6)
                links[code] = dict(body, short_code=code, link_id=len(links) + 1)
                url = f"http://127.0.0.1:{self.server.server_address[1]}/{code}"
                return self.answer(200, {"url": url, "short_code": code, "link_id": len(links)})
            if self.path == "/payments":
                amount = body.get("amount")
                if not body.get("order_id") or not isinstance(amount, (int, float)) or amount <= 0:
                    return self.answer(400, {"error": "needs order_id and amount above 0"})
                new = body["order_id"] not in orders
                event_id = orders.setdefault(body["order_id"], secrets.token_hex(8))
                return self.answer(200, {"success": new, "payment_event_id": event_id})
            if self.path == "/deferred/match":
                for click in reversed(clicks):
                    code, address, at, used = click
                    if address == self.client_address[0] and not used and time.time() - at < 3600:
                        click[3] = True
                        return self.answer(200, dict(link_data(links[code]), matched=True))
                return self.answer(200, {"matched": False})
        self.answer(404, {"error": "not found"})


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 0), Handler)
    print(server.server_address[1], flush=True)
    server.serve_forever()
