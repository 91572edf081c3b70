"""Stand-in for the tracking platform server that the app talks to through com.fw.gps.util.WebService.

Start: python3 stubs/platform/platform.py PORT DATAFILE
It serves http://127.0.0.1:PORT/. A request is an HTTP POST to /<Method> with a form-urlencoded
UTF-8 body; the reply is UTF-8 text (JSON or a bare number), as the app reads it.
GET /files/<name> serves the folder files/ beside DATAFILE (device photos, voice messages, the
update package). The data file is read before and written after every request, so whoever plays
the watch edits it while the app runs (answer a command, add a position, an alarm, a voice).

Data file: one JSON object. Every list may be left out. Ids are integers; times are text
"yyyy/MM/dd HH:mm:ss"; time zones are not converted.
  version    newest app version the platform offers, e.g. "1.0" (Login: userInfo.version)
  package    file name in files/ of that version's package (Login: userInfo.url)
  users      [{id, login, pass, name, contact, phone, gender "1"/"0", timeZone, warnStr}]
  devices    [{id, imei, userId (0: bound to nobody), name, model, sendCommand,
               status "n" or "n-text" (0 not enabled, 1 moving, 2 still, 3 offline, 4 in arrears),
               warnStr, gender, birthday, height, weight, phone, headImg (file name in files/ or ""),
               settings {bmd, sos1, sos2, sos3, centerPhone, uploadTime, workTime, remove, clock,
                         jbqkg "True"/"False", dhb, flower, tizhong, buju}}]
  positions  [{deviceId, time, lat, lng, course, speed, isGPS (0 LBS, 1 GPS, 2 WIFI)}]
             a position with speed 0 is a stop
  addresses  [{lat, lng, text}]  GetAddressByLatlng names the nearest one within 500 m
  alarms     [{id, deviceId, text, time, isRead 0/1, reTime}]
  steps      [{deviceId, date "yyyy/MM/dd", step, sleepCount, distance, ka}]
  voices     [{id, deviceId, isApp (1 sent by the app, 0 by the watch), file (in files/), time, length (s)}]
  commands   [{id, deviceId, type, param, sendDate, isSend, isResponse, responseDate, responseText}]
             the watch has answered a command once its isResponse is 1
  geofences  [{id, deviceId, name, lat, lng, radius, createTime}]
"""
import json
import math
import os
import sys
import threading
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

PORT, DATAFILE = int(sys.argv[1]), sys.argv[2]
FILES = os.path.join(os.path.dirname(os.path.abspath(DATAFILE)), "files")
URL = "http://127.0.0.1:%d/files/" % PORT
LOCK = threading.Lock()

SETTINGS = dict(bmd="", sos1="", sos2="", sos3="", centerPhone="", uploadTime="", workTime="", remove="0",
	clock="", jbqkg="False", dhb="", flower="", tizhong="", buju="")


def fields(names, p):
	return dict(zip(names, (p.split(",") + [""] * len(names))[:len(names)]))


# What each command the app sends sets in the device's settings (GetDeviceSetInfo).
EFFECTS = {
	"UPLOAD": lambda p: {"uploadTime": p},
	"CENTER": lambda p: {"centerPhone": p},
	"SOS": lambda p: fields(("sos1", "sos2", "sos3"), p),
	"WHITELIST1": lambda p: {"bmd": p},
	"PHB": lambda p: {"dhb": p},
	"REMIND": lambda p: {"clock": p},
	"REMOVE": lambda p: {"remove": p},
	"PEDO": lambda p: {"jbqkg": "True" if p == "1" else "False"},
	"FLOWER": lambda p: {"flower": p},
	"PEDOSET": lambda p: fields(("tizhong", "buju"), p),
}
COMMANDS = set(EFFECTS) | {"MONITOR", "POWEROFF", "POWERON", "LZ", "CR"}


def now():
	return datetime.now().strftime("%Y/%m/%d %H:%M:%S")


def L(d, name):
	return d.setdefault(name, [])


def num(f, key):
	return int(f.get(key) or 0)


def find(d, name, id):
	return next((x for x in L(d, name) if x["id"] == id), None)


def new_id(d, name):
	return max([x["id"] for x in L(d, name)] + [0]) + 1


def page(items, f):
	n, c = max(num(f, "PageNo"), 1), num(f, "PageCount")
	return items[(n - 1) * c:n * c]


def owned(d, user_id):
	return [x for x in L(d, "devices") if x.get("userId") == user_id]


def scope(d, f):
	"""Device ids that ID names: TypeID 0, the user's devices; otherwise the one device."""
	if num(f, "TypeID") == 0:
		return {x["id"] for x in owned(d, num(f, "ID"))}
	return {num(f, "ID")}


def status(dev):
	return str(dev.get("status", "0"))


def track(d, dev_id):
	return sorted((p for p in L(d, "positions") if p["deviceId"] == dev_id), key=lambda p: p["time"])


def position(p):
	return dict(positionTime=p["time"], lat=p["lat"], lng=p["lng"], course=p.get("course", 0),
		speed=p.get("speed", 0), isStop=1 if float(p.get("speed", 0)) == 0 else 0)


def save_file(hexs, name):
	"""Writes hex text as the file files/name; returns name, or None when hexs holds no bytes."""
	try:
		data = bytes.fromhex(hexs)
	except ValueError:
		return None
	if not data:
		return None
	os.makedirs(FILES, exist_ok=True)
	with open(os.path.join(FILES, name), "wb") as out:
		out.write(data)
	return name


def amr_seconds(data):
	"""Length of an AMR-NB recording: 20 ms per frame; 0 when it is no AMR file."""
	sizes = [12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0]
	if not data.startswith(b"#!AMR\n"):
		return 0
	i, frames = 6, 0
	while i < len(data):
		i += 1 + sizes[(data[i] >> 3) & 15]
		frames += 1
	return round(frames * 0.02)


def distance(lat1, lng1, lat2, lng2):
	a, b, dl = math.radians(lat1), math.radians(lat2), math.radians(lng2 - lng1)
	c = math.sin(a) * math.sin(b) + math.cos(a) * math.cos(b) * math.cos(dl)
	return 6378137 * math.acos(max(-1.0, min(1.0, c)))


def login(d, f):
	u = next((u for u in L(d, "users") if u["login"] == f.get("Name") and u["pass"] == f.get("Pass")), None)
	if u is None:
		return {"state": 1}
	return {"state": 0, "userInfo": {"userID": u["id"], "timeZone": u.get("timeZone", ""),
		"warnStr": u.get("warnStr", ""), "version": d.get("version", "1.0"), "url": URL + d.get("package", "")}}


def get_device_list(d, f):
	arr = [dict(id=x["id"], name=x.get("name", ""), model=x.get("model", 0), sendCommand=x.get("sendCommand", ""),
		status=status(x)) for x in page(owned(d, num(f, "ID")), f)]
	return {"state": 0, "arr": arr} if arr else {"state": 2002}


def get_user_info(d, f):
	u = find(d, "users", num(f, "UserID"))
	if u is None:
		return {"state": 2002}
	return dict(state=0, name=u.get("name", ""), contact=u.get("contact", ""), phone=u.get("phone", ""),
		gender=u.get("gender", "1"), timeZone=u.get("timeZone", ""))


def update_user_info(d, f):
	u = find(d, "users", num(f, "UserID"))
	if u is None:
		return 0
	u.update(name=f.get("UserName", ""), contact=f.get("Contact", ""), phone=f.get("CellPhone", ""))
	return 1


def update_user_time_zone(d, f):
	u = find(d, "users", num(f, "UserID"))
	if u is None:
		return 0
	u["timeZone"] = f.get("TimeZone", "")
	return 1


def set_warn(d, f):
	x = find(d, "users" if num(f, "TypeID") == 0 else "devices", num(f, "ID"))
	if x is None:
		return {"state": 2002}
	x["warnStr"] = f.get("WarnStr", "")
	return {"state": 0}


def get_device_status(d, f):
	dev = find(d, "devices", num(f, "DeviceID"))
	if dev is None:
		return {"state": 2002}
	alarms = [a for a in L(d, "alarms") if a["deviceId"] == dev["id"]]
	last = max(alarms, key=lambda a: (a["time"], a["id"])) if alarms else {}
	return dict(state=0, status=status(dev), warnTxt=last.get("text", ""), warnTime=last.get("time", ""))


def set_device_fields(dev, f, name_key, phone_key):
	dev.update(name=f.get(name_key) or dev.get("name") or dev["imei"], gender=f.get("Gender", ""),
		birthday=f.get("Birthday", ""), height=f.get("Height", ""), weight=f.get("Weight", ""),
		phone=f.get(phone_key, ""))
	dev["headImg"] = save_file(f.get("HeadImg", ""), "head_%d.png" % dev["id"]) or dev.get("headImg", "")


def add_device(d, f):
	dev = next((x for x in L(d, "devices") if x["imei"] == f.get("IMEI")), None)
	if dev is None:
		return -1
	if dev.get("userId"):
		return -2
	dev["userId"] = num(f, "UserID")
	set_device_fields(dev, f, "DeviceName", "Phone")
	return dev["id"]


def del_device(d, f):
	dev = find(d, "devices", num(f, "DeviceID"))
	if dev is None or dev.get("userId") != num(f, "UserID"):
		return 0
	dev["userId"] = 0
	return 1


def get_tracking(d, f):
	dev = find(d, "devices", num(f, "DeviceID"))
	positions = track(d, dev["id"]) if dev else []
	if not positions:
		return {"state": 2002}
	p = positions[-1]
	return dict(state=0, isGPS=p.get("isGPS", 1), status=status(dev), **position(p))


def get_address_by_latlng(d, f):
	lat, lng = float(f["Lat"]), float(f["Lng"])
	near = [(distance(lat, lng, a["lat"], a["lng"]), a["text"]) for a in L(d, "addresses")]
	near = [n for n in near if n[0] <= 500]
	return min(near)[1] if near else ""


def send_command(d, f):
	"""A device not enabled fails (-3); an offline one keeps a setting to send later (-5) and refuses the rest (-2)."""
	dev = find(d, "devices", num(f, "DeviceID"))
	if dev is None:
		return -1
	kind, param, state = f.get("CommandType", ""), f.get("Paramter", ""), status(dev).split("-")[0]
	if state == "0":
		return -3
	if state == "3" and kind not in EFFECTS:
		return -2
	if kind not in COMMANDS:
		return -4
	if kind in EFFECTS:
		dev["settings"] = dict(dev.get("settings", {}), **EFFECTS[kind](param))
	c = dict(id=new_id(d, "commands"), deviceId=dev["id"], type=kind, param=param, sendDate=now(),
		isSend=0 if state == "3" else 1, isResponse=0, responseDate="", responseText="")
	L(d, "commands").append(c)
	return -5 if state == "3" else c["id"]


def get_response(d, f):
	c = find(d, "commands", num(f, "CommandID"))
	return {"state": 0, "isResponse": int(c.get("isResponse", 0))} if c else {"state": 2002}


def get_command_list(d, f):
	cs = sorted((c for c in L(d, "commands") if c["deviceId"] == num(f, "DeviceID")), key=lambda c: -c["id"])
	arr = [dict(commandName=c["type"], sendDate=c.get("sendDate", ""), responseDate=c.get("responseDate", ""),
		isResponse=int(c.get("isResponse", 0)), isSend=int(c.get("isSend", 1)),
		responseText=c.get("responseText", "")) for c in page(cs, f)]
	return {"state": 0, "resSize": len(cs), "commandArr": arr} if arr else {"state": 2002}


def get_device_set_info(d, f):
	dev = find(d, "devices", num(f, "DeviceID"))
	return dict(SETTINGS, **dev.get("settings", {}), state=0) if dev else {"state": 2002}


def get_device_detail(d, f):
	dev = find(d, "devices", num(f, "DeviceID"))
	if dev is None:
		return {"state": 2002}
	return dict(state=0, name=dev.get("name", ""), gender=dev.get("gender", "1"), birthday=dev.get("birthday", ""),
		height=dev.get("height", ""), weight=dev.get("weight", ""), phone=dev.get("phone", ""), devicesn=dev["imei"],
		headImg=URL + dev["headImg"] if dev.get("headImg") else "")


def update_device(d, f):
	dev = find(d, "devices", num(f, "DeviceID"))
	if dev is None:
		return {"state": 2002}
	set_device_fields(dev, f, "DeviceName", "PhoneNumbe")
	return {"state": 2005}


def get_steps(d, f):
	s = next((s for s in L(d, "steps") if s["deviceId"] == num(f, "DeviceID") and s["date"] == f.get("SearchTime")),
		None)
	if s is None:
		return {"state": 2002}
	return dict(state=0, step=s.get("step", 0), sleepCount=s.get("sleepCount", 0), distance=s.get("distance", 0),
		ka=s.get("ka", 0))


def get_new_warn(d, f):
	ids = scope(d, f)
	alarms = [a for a in L(d, "alarms") if a["deviceId"] in ids and a["id"] > num(f, "LastID")]
	if not alarms:
		return {"state": 2002}
	a = min(alarms, key=lambda a: a["id"])
	return dict(state=0, id=a["id"], deviceID=a["deviceId"], warnTxt=a["text"], warnTime=a["time"])


def get_voice_new_alter(d, f):
	ids = scope(d, f)
	vs = sorted((v for v in L(d, "voices") if v["deviceId"] in ids and not v.get("isApp") and v["id"] > num(f, "LastID")),
		key=lambda v: v["id"])
	return {"state": 0, "arr": [dict(VoiceId=v["id"], DeviceId=v["deviceId"]) for v in vs]} if vs else {"state": 2002}


def register(d, f):
	name, password = f.get("Name", ""), f.get("Pass", "")
	if not name or not password:
		return 0
	if any(u["login"] == name for u in L(d, "users")):
		return -1
	u = {"id": new_id(d, "users"), "login": name, "pass": password, "name": name, "contact": "", "phone": "",
		"gender": "1", "timeZone": "China Standard Time", "warnStr": ""}
	L(d, "users").append(u)
	return u["id"]


def change_password(d, f):
	u = find(d, "users", num(f, "UserID"))
	if u is None or u["pass"] != f.get("OldPass"):
		return 0
	u["pass"] = f.get("NewPass", "")
	return 1


def get_devices_history(d, f):
	positions = track(d, num(f, "DeviceID"))
	arr = []
	for i, p in enumerate(positions):
		if f.get("Start", "") <= p["time"][:16] <= f.get("End", ""):
			q = dict(position(p), stopTime="")
			if q["isStop"]:
				end = positions[i + 1]["time"] if i + 1 < len(positions) else f["End"] + ":59"
				span = datetime.strptime(end, "%Y/%m/%d %H:%M:%S") - datetime.strptime(p["time"], "%Y/%m/%d %H:%M:%S")
				q["stopTime"] = str(int(span.total_seconds() // 60))
			arr.append(q)
	return {"state": 0, "devices": arr} if arr else {"state": 2002}


def get_geofence(d, f):
	arr = [dict(id=g["id"], name=g["name"], lat=g["lat"], lng=g["lng"], radius=g["radius"], createTime=g["createTime"])
		for g in L(d, "geofences") if g["deviceId"] == num(f, "DeviceID")]
	return {"state": 0, "arr": arr} if arr else {"state": 2002}


def save_geofence(d, f):
	if find(d, "devices", num(f, "DeviceID")) is None:
		return -1
	g = dict(id=new_id(d, "geofences"), deviceId=num(f, "DeviceID"), name=f.get("Name", ""), lat=f.get("Lat", ""),
		lng=f.get("Lng", ""), radius=f.get("Radius", ""), createTime=now())
	L(d, "geofences").append(g)
	return g["id"]


def del_geofence(d, f):
	g = find(d, "geofences", num(f, "GeofenceID"))
	if g is None:
		return 0
	L(d, "geofences").remove(g)
	return 1


def get_warn_list(d, f):
	ids = scope(d, f)
	alarms = sorted((a for a in L(d, "alarms") if a["deviceId"] in ids), key=lambda a: (a["time"], a["id"]), reverse=True)
	names = {x["id"]: x.get("name", "") for x in L(d, "devices")}
	arr = [dict(id=a["id"], isRead=int(a.get("isRead", 0)), warnTxt=a["text"], deviceName=names.get(a["deviceId"], ""),
		createDate=a["time"], reTime=a.get("reTime", "")) for a in page(alarms, f)]
	return {"state": 0, "resSize": len(alarms), "arr": arr} if arr else {"state": 2002}


def get_voice_list(d, f):
	vs = sorted((v for v in L(d, "voices") if v["deviceId"] == num(f, "DeviceID") and v["id"] > num(f, "LastID")),
		key=lambda v: v["id"])
	arr = [dict(VoiceId=v["id"], DeviceId=v["deviceId"], isApp=int(v.get("isApp", 0)), url=URL + v["file"],
		time=v["time"], length=v.get("length", 0)) for v in vs]
	return {"state": 0, "arr": arr} if arr else {"state": 2002}


def send_voice(d, f):
	if find(d, "devices", num(f, "DeviceID")) is None:
		return -1
	vid = new_id(d, "voices")
	name = save_file(f.get("Voice", ""), "voice_%d.amr" % vid)
	if name is None:
		return 0
	L(d, "voices").append(dict(id=vid, deviceId=num(f, "DeviceID"), isApp=1, file=name, time=now(),
		length=amr_seconds(bytes.fromhex(f["Voice"]))))
	return vid


def get_devices_by_user_id(d, f):
	arr = []
	for dev in owned(d, num(f, "UserID")):
		positions = track(d, dev["id"])
		if positions:
			p = position(positions[-1])
			arr.append(dict(id=dev["id"], name=dev.get("name", ""), model=dev.get("model", 0),
				sendCommand=dev.get("sendCommand", ""), lat=p["lat"],
				lng=p["lng"], course=p["course"], speed=p["speed"], isGPS=positions[-1].get("isGPS", 1),
				status=status(dev), positionTime=p["positionTime"]))
	return {"state": 0, "arr": arr} if arr else {"state": 2002}


METHODS = {
	"Login": login, "GetDeviceList": get_device_list, "GetUserInfo": get_user_info,
	"UpdateUserInfo": update_user_info, "UpdateUserTimeZone": update_user_time_zone, "SetWarn": set_warn,
	"GetDeviceStatus": get_device_status, "AddDevice": add_device, "DelDevice": del_device,
	"GetTracking": get_tracking, "GetAddressByLatlng": get_address_by_latlng, "SendCommandByAPP": send_command,
	"GetResponse": get_response, "GetCommandList": get_command_list, "GetDeviceSetInfo": get_device_set_info,
	"GetDeviceDetail": get_device_detail, "UpdateDevice": update_device, "GetSteps": get_steps,
	"GetNewWarn": get_new_warn, "GetVoiceNewAlter": get_voice_new_alter, "Register": register,
	"ChangePassword": change_password, "GetDevicesHistory": get_devices_history, "GetGeofence": get_geofence,
	"SaveGeofence": save_geofence, "DelGeofence": del_geofence, "GetWarnList": get_warn_list,
	"GetVoiceList": get_voice_list, "SendVoice": send_voice, "GetDevicesByUserID": get_devices_by_user_id,
}


class Handler(BaseHTTPRequestHandler):
	def reply(self, code, body, kind="text/plain; charset=utf-8"):
		self.send_response(code)
		self.send_header("Content-Type", kind)
		self.send_header("Content-Length", str(len(body)))
		self.end_headers()
		self.wfile.write(body)

	def do_POST(self):
		method = self.path.strip("/")
		body = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8")
		if method not in METHODS:
			return self.reply(404, b"")
		form = {k: v[0] for k, v in parse_qs(body, keep_blank_values=True).items()}
		with LOCK:
			with open(DATAFILE, encoding="utf-8") as src:
				data = json.load(src)
			out = METHODS[method](data, form)
			with open(DATAFILE, "w", encoding="utf-8") as dst:
				json.dump(data, dst, ensure_ascii=False, indent=1)
		self.reply(200, (json.dumps(out, ensure_ascii=False) if isinstance(out, dict) else str(out)).encode("utf-8"))

	def do_GET(self):
		path = os.path.join(FILES, os.path.basename(self.path))
		if not self.path.startswith("/files/") or not os.path.isfile(path):
			return self.reply(404, b"")
		with open(path, "rb") as src:
			self.reply(200, src.read(), "application/octet-stream")


ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
