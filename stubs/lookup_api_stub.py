#!/usr/bin/env python3
"""A stand-in for the fraud-lookup web API that LookupApiClient calls, for running the app here.

Answers from in-memory reports and addresses.json; a bearer token starting tb_live_ is an account.
Usage: python3 stubs/lookup_api_stub.py PORT [--version 1.1.0] [--changelog-url URL]
"""
import argparse
import itertools
import json
import os
import re
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlparse

RISK_LEVELS = ["none", "unconfirmed", "elevated", "high"]

numbers = {}  # phone -> {"id": blacklisted number id, "reporters": {token: category}}
ids = itertools.count(1)


def fold(address):
    return " ".join(address.lower().split())


def load_addresses():
    with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "addresses.json")) as f:
        return {fold(address): phones for address, phones in json.load(f).items()}


def rating(phone, token):
    """The risk of one number, from how many accounts reported it."""
    entry = numbers.get(phone)
    reporters = entry["reporters"] if entry else {}
    count = len(reporters)
    return {
        "phone": phone,
        "blacklisted": count > 0,
        "risk_level": RISK_LEVELS[min(count, 3)],
        "risk_score": min(100, 34 * count),
        "message": f"Reported by {count} account(s)." if count else "No reports on record.",
        "can_report": token not in reporters,
        "source": "private" if token in reporters else ("shared" if count else None),
        "blacklisted_number_id": entry["id"] if entry else None,
    }


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def account(self):
        token = self.headers.get("Authorization", "").removeprefix("Bearer ")
        if token.startswith("tb_live_"):
            return token
        self.answer(401, {"error": "unauthorized", "message": "Invalid API key."})
        return None

    def body(self):
        length = int(self.headers.get("Content-Length") or 0)
        return json.loads(self.rfile.read(length) or b"{}")

    def do_GET(self):
        url = urlparse(self.path)
        if url.path != "/api/releases/latest" or parse_qs(url.query).get("platform") != ["android"]:
            return self.answer(404, {"message": "Not found."})
        self.answer(200, {"version": self.server.version, "changelog_url": self.server.changelog_url})

    def do_POST(self):
        token = self.account()
        if token is None:
            return
        try:
            body = self.body()
        except ValueError:
            return self.answer(400, {"message": "Malformed JSON."})
        phone = re.sub(r"\D", "", str(body.get("phone") or ""))
        if self.path == "/api/lookup" and phone:
            return self.answer(200, rating(phone, token))
        if self.path == "/api/lookup" and str(body.get("address") or "").strip():
            phones = self.server.addresses.get(fold(body["address"]), [])
            matches = [{k: rating(p, token)[k] for k in ("phone", "risk_level", "risk_score")} for p in phones]
            return self.answer(200, {"address": body["address"], "matches": matches})
        if self.path == "/api/lookup":
            return self.answer(422, {"message": "Give a phone or an address."})
        if self.path != "/api/report":
            return self.answer(404, {"message": "Not found."})
        if not phone:
            return self.answer(422, {"message": "Give a phone."})
        if phone not in numbers:
            numbers[phone] = {"id": next(ids), "reporters": {}}
        entry = numbers[phone]
        if token in entry["reporters"]:
            return self.answer(409, {"message": "You already reported this number."})
        entry["reporters"][token] = body.get("report_category", "fraud")
        self.answer(200, {"message": "Reported.", "blacklisted_number_id": entry["id"]})

    def do_DELETE(self):
        token = self.account()
        if token is None:
            return
        match = re.fullmatch(r"/api/(report|blacklist)/(\d+)", self.path)
        phone = next((p for p, e in numbers.items() if match and e["id"] == int(match[2])), None)
        if phone is None:
            return self.answer(404, {"message": "Number not found."})
        reporters = numbers[phone]["reporters"]
        if match[1] == "report":
            if token not in reporters:
                return self.answer(403, {"message": "This report can no longer be undone."})
            del reporters[token]
            message = "Report undone."
        else:
            if set(reporters) - {token}:
                return self.answer(403, {"message": "Shared numbers cannot be removed."})
            reporters.clear()
            message = "Number removed."
        if not reporters:
            del numbers[phone]
        self.answer(200, {"message": message})


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("port", type=int)
    parser.add_argument("--version", default="1.0.0", help="the latest release to announce")
    parser.add_argument("--changelog-url", help="where that release's changelog is")
    args = parser.parse_args()
    server = HTTPServer(("127.0.0.1", args.port), Handler)
    server.version = args.version
    server.changelog_url = args.changelog_url or f"http://127.0.0.1:{args.port}/changelog"
    server.addresses = load_addresses()
    print(f"lookup API stand-in on http://127.0.0.1:{args.port}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
