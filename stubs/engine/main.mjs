// Stand-in for the engine's own server, which is not in this repository: it serves the health
// check, a small UI page that drives window.AfecAndroid, and one API path gated by the local token.
import http from 'node:http';

const port = Number(process.env.AFEC_UI_PORT);
const token = process.env.AFEC_LOCAL_TOKEN;

const page = `<!doctype html>
<html><head><meta name="viewport" content="width=device-width">
<title>AFEC Terminal</title></head>
<body style="background:#07090a;color:#e8f0ee;font-family:sans-serif">
<h3>AFEC Terminal</h3>
<p id="status">Connecting…</p>
<p>Battery exempt: <span id="exempt">?</span></p>
<button onclick="AfecAndroid.requestBatteryExemption()">Battery exemption</button>
<button onclick="AfecAndroid.requestNotifications()">Notifications</button>
<button onclick="AfecAndroid.setServerOn(true)">Server on</button>
<button onclick="AfecAndroid.setServerOn(false)">Server off</button>
<script>
const token = new URLSearchParams(location.hash.slice(1)).get('t');
async function refresh() {
  if (window.AfecAndroid) document.getElementById('exempt').textContent = AfecAndroid.isBatteryExempt();
  const res = await fetch('/api/status', {headers: {Authorization: 'Bearer ' + token}});
  const status = document.getElementById('status');
  status.textContent = res.ok ? 'Engine ' + (await res.json()).version + ' running' : 'Not authorized';
}
refresh();
</script>
</body></html>
`;

http.createServer((req, res) => {
  const path = new URL(req.url, 'http://127.0.0.1').pathname;
  if (path === '/health') {
    res.writeHead(200, {'Content-Type': 'text/plain'}).end('ok');
  } else if (path === '/') {
    res.writeHead(200, {'Content-Type': 'text/html; charset=utf-8'}).end(page);
  } else if (path === '/api/status') {
    if (req.headers.authorization !== 'Bearer ' + token) {
      res.writeHead(401).end();
      return;
    }
    res.writeHead(200, {'Content-Type': 'application/json'})
      .end(JSON.stringify({version: process.env.AFEC_APP_VERSION, uptime: process.uptime()}));
  } else {
    res.writeHead(404).end();
  }
}).listen(port, '127.0.0.1');
