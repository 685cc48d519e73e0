var app = {name: "@name", title: "@title", version: @version, camera: @camera,
	lastime: @lastime, url: "@url", fileUrl: "@fileUrl", baseUrl: "@baseUrl",
	userid: "@userid", phone: "@phone", search: "", hash: "", _KEY: "app",
	_fn: "lastError setFeatures lastLocation showStatus showError osInfo networkType update install uninstall start hasInstalled listInstalled createIcon isQing md5 base64 localOf create navigate playAudio playVideo setValue getValue cleanCache addTimer removeTimer saveImage setOrientation openBrowser makeCall shareAuto sendSms sendMail openWireless openLocation showToast showDownload removeDownload fetchUrl mergePhoto takePhoto scanCode takeImage pickImage pickDate pickTime startRecognize playText stopVoice startRecord render soapRegist"};
var win = {_KEY: "win", _fn: "open close navigate back forward eval"};
var fso = {_KEY: "fso", _fn: "exists read write remove list lastError"};
var dbi = {_KEY: "dbi", _fn: "query exec close lastError"};
var app_onshake, app_location;

/* Page side of the bridge: every call goes to Java as
   _jself.bridge("jself://KEY/CALLID/METHOD/arg1/arg2..."); a function argument waits
   under CALLID for KEY._result(CALLID, value). */
var _jsbridge = {
	seq: 0,
	waiting: {},
	arg: function(x) {
		if (x === null || x === undefined) return "";
		if (typeof x == "object") return x._KEY ? x._KEY : JSON.stringify(x);
		return String(x);
	},
	value: function(s) {
		if (s === null || s === undefined || s == "void") return undefined;
		if (s == "null") return null;
		if (s == "true" || s == "false") return s == "true";
		if (/^[+-]?((0|[1-9]\d*)(\.\d+)?|\.\d+)$/.test(s)) return Number(s);
		var c = s.charAt(0);
		if (c == "[" || c == "{") {
			try {
				var o = eval("(" + s + ")");
			} catch (e) {
				return s;
			}
			return o && o._KEY && o._fn !== undefined ? _jsbridge.apply(o) : o;
		}
		return s;
	},
	call: function(key, method, args) {
		var id = 0, rest = "";
		for (var i = 0; i < args.length; i++) {
			if (typeof args[i] == "function") {
				id = ++_jsbridge.seq;
				_jsbridge.waiting[id] = args[i];
			} else {
				rest += "/" + encodeURIComponent(_jsbridge.arg(args[i]));
			}
		}
		return _jsbridge.value(_jself.bridge("jself://" + key + "/" + id + "/" + method + rest));
	},
	method: function(key, name) {
		return function() {
			return _jsbridge.call(key, name, arguments);
		};
	},
	result: function(id, value) {
		var fn = _jsbridge.waiting[id];
		delete _jsbridge.waiting[id];
		if (fn) fn(value);
	},
	apply: function(obj) {
		var names = obj._fn.split(" ");
		for (var i = 0; i < names.length; i++) {
			if (names[i]) obj[names[i]] = _jsbridge.method(obj._KEY, names[i]);
		}
		obj._result = _jsbridge.result;
		if (obj._KEY.indexOf("_obj") == 0) window[obj._KEY] = obj;
		return obj;
	}
};
_jsbridge.apply(app);
_jsbridge.apply(win);
_jsbridge.apply(fso);
_jsbridge.apply(dbi);
