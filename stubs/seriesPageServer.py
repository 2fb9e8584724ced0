#!/usr/bin/env python3
"""Stand-in for the web site of the series' episode lists (not reachable here).

Answers the page request for a series id ("...index.php?serie=<id>") with the page stored beside
this file as series-<id>.html, and 404 for unknown ids. Start it by hand with a port:
    python3 stubs/seriesPageServer.py 8765
and start the program with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8765, so the program's
request for the page reaches it.
"""
import os
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))


class PageHandler(BaseHTTPRequestHandler):
    def do_GET(self):
        series_id = parse_qs(urlsplit(self.path).query).get("serie", [""])[0]
        page = os.path.join(HERE, "series-%s.html" % os.path.basename(series_id))
        if not series_id or not os.path.isfile(page):
            self.send_error(404)
            return
        with open(page, "rb") as f:
            body = f.read()
        self.send_response(200)
        self.send_header("Content-Type", "text/html; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    HTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8765), PageHandler).serve_forever()
