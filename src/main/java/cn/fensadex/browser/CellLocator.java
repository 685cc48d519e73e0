/*
 * Background Runnable that, while the app's location provider is "lbs", turns the current cell
 * into a Location every interval milliseconds and passes it to app.onLocationChanged. run reads
 * the network codes from the operator string once and then loops. For each pass, locate tries
 * three sources in order: the CDMA base-station position, a per-cell cache in the package's
 * SharedPreferences, and a binary POST to the lookup URL stored under js_lbs_url. A position
 * fetched over the network is cached under the cell's key. A failed lookup yields null, and no
 * update is sent for that pass.
 */
package cn.fensadex.browser;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class CellLocator implements Runnable {
    /**
     * Sleep between passes in milliseconds.
     */
    private int interval;
    /**
     * run overwrites mcc and mnc before the first lookup; the constructor values are only
     * defaults.
     */
    private int mcc;
    private int mnc;
    final AndroidApp app;

    CellLocator(AndroidApp app) {
        this.app = app;
        interval = 10000;
        mcc = 460;
        mnc = 0;
    }

    private Location locate(CellLocation cl) {
        // The provider name matches the string run's loop checks.
        Location l = new Location("lbs");
        l.setTime(System.currentTimeMillis());
        int lac;
        int cid;

        if (cl instanceof CdmaCellLocation) {
            CdmaCellLocation c = (CdmaCellLocation) cl;
            // Any value other than Integer.MAX_VALUE is used directly, skipping the cache and the
            // network. Dividing by 14400.0 turns 28800 into 2.0.
            if (c.getBaseStationLatitude() != Integer.MAX_VALUE) {
                l.setLatitude(c.getBaseStationLatitude() / 14400.0);
                l.setLongitude(c.getBaseStationLongitude() / 14400.0);
                return l;
            }
            // Without a position, the network id and base-station id stand in for the area code
            // and cell id in the cache key and request.
            lac = c.getNetworkId();
            cid = c.getBaseStationId();
        } else {
            // Any location that is not CDMA is cast to GsmCellLocation.
            lac = ((GsmCellLocation) cl).getLac();
            cid = ((GsmCellLocation) cl).getCid();
        }
        // cached positions are stored as "lat=...&lng=..." under the cell key
        SharedPreferences sp = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
        // For example, cid 1234 and lac 56 give the key "cid=1234&lac=56".
        String key = "cid=" + cid + "&lac=" + lac;
        String value = sp.getString(key, null);

        if (value != null) {
            int s = value.indexOf('&');

            // The parse skips the "lat=" and "&lng=" prefixes, e.g. "lat=1.5&lng=2.5" has '&' at
            // 7, so it reads "1.5" from 4 to 7 and "2.5" from 12 on.
            if (s > 0) {
                l.setLatitude(Double.parseDouble(value.substring(4, s)));
                l.setLongitude(Double.parseDouble(value.substring(s + 5)));
                return l;
            }
        }
        // With networkState below 1 no request is made, but CDMA and cached positions above still
        // return.
        if (app.bridge.networkState < 1) {
            return null;
        }

        HttpURLConnection conn = null;
        try {
            URL url = new URL(sp.getString("js_lbs_url", "http://www.google.com/glm/mmap"));
            byte[] gh = new byte[55];

            // binary cell lookup request: network codes, cell id and area code
            for (int i = 0; i < 55; ++i) {
                gh[i] = 0;
            }
            gh[1] = 14;
            gh[16] = 27;
            // The value at index 28 depends only on whether cid exceeds 65536.
            if (cid > 65536) {
                gh[28] = 5;
            } else {
                gh[28] = 3;
            }
            // Each int is written high byte first, so 0x01020304 fills four slots with 1, 2, 3, 4.
            gh[17] = (byte) ((mnc >> 24) & 0xFF);
            gh[18] = (byte) ((mnc >> 16) & 0xFF);
            gh[19] = (byte) ((mnc >> 8) & 0xFF);
            gh[20] = (byte) (mnc & 0xFF);
            gh[21] = (byte) ((mcc >> 24) & 0xFF);
            gh[22] = (byte) ((mcc >> 16) & 0xFF);
            gh[23] = (byte) ((mcc >> 8) & 0xFF);
            gh[24] = (byte) (mcc & 0xFF);
            gh[31] = (byte) ((cid >> 24) & 0xFF);
            gh[32] = (byte) ((cid >> 16) & 0xFF);
            gh[33] = (byte) ((cid >> 8) & 0xFF);
            gh[34] = (byte) (cid & 0xFF);
            gh[35] = (byte) ((lac >> 24) & 0xFF);
            gh[36] = (byte) ((lac >> 16) & 0xFF);
            gh[37] = (byte) ((lac >> 8) & 0xFF);
            gh[38] = (byte) (lac & 0xFF);
            // Bytes 39 to 46 repeat the mnc and mcc bytes written at 17 to 24.
            gh[39] = gh[17];
            gh[40] = gh[18];
            gh[41] = gh[19];
            gh[42] = gh[20];
            gh[43] = gh[21];
            gh[44] = gh[22];
            gh[45] = gh[23];
            gh[46] = gh[24];
            gh[47] = -1;
            gh[48] = -1;
            gh[49] = -1;
            gh[50] = -1;

            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(10000);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Host", url.getHost());
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Length", "" + gh.length);
            final String ctype = "application/binary";
            conn.setRequestProperty("Content-Type", ctype);

            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            dos.write(gh);
            dos.close();
            // Any status other than 200, or any other content type, throws; the catch then returns
            // null and finally disconnects.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK || !conn.getContentType().equals(ctype)) {
                throw new Exception(conn.getContentType());
            }

            DataInputStream dis = new DataInputStream(conn.getInputStream());

            // Skips a short and a byte, then requires a zero int before reading the two
            // coordinates.
            dis.readShort();
            dis.readByte();
            if (dis.readInt() != 0) {
                throw new Exception();
            }
            // Coordinates arrive as int millionths, e.g. 31230000 becomes 31.23.
            l.setLatitude(dis.readInt() / 1000000.0);
            l.setLongitude(dis.readInt() / 1000000.0);
            value = "lat=" + l.getLatitude() + "&lng=" + l.getLongitude();
            // commit writes the cache at once, so the next pass for the same cell needs no
            // network.
            sp.edit().putString(key, value).commit();
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return l;
    }

    @Override
    public void run() {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        CellLocation cl = tm.getCellLocation();
        if (cl == null) {
            return;
        }
        // The operator string needs at least five characters: the first three are parsed as mcc
        // and the rest as a GSM mnc, e.g. "12345" gives 123 and 45.
        String op = tm.getNetworkOperator();
        if (op == null || op.length() < 5) {
            return;
        }

        if (cl instanceof CdmaCellLocation) {
            CdmaCellLocation c = (CdmaCellLocation) cl;
            // CDMA networks use the system id as mnc.
            mnc = c.getSystemId();
        } else {
            mnc = Integer.valueOf(op.substring(3));
        }
        mcc = Integer.valueOf(op.substring(0, 3));
        // The provider is checked on every pass, so switching to another provider ends the thread
        // after its current sleep.
        while (app.locationProvider.equals("lbs")) {
            CellLocation now = tm.getCellLocation();
            if (now != null) {
                // Keeps the previous cell when the current read returns null.
                cl = now;
            }
            Location l = locate(cl);
            if (l != null) {
                app.onLocationChanged(l);
            }

            try {
                // An interrupted sleep is ignored and the loop goes on.
                Thread.sleep(interval);
            } catch (Exception e) {
            }
        }
    }
}
