/*
 * Talks to the login service: the constructor records the application context and starts the hub's
 * preparation. performRequest builds a signed request, binds the process to the given network and
 * POSTs JSON to the login server. It then reports the body to the callback as a success or an
 * error. The cellular network used is expected to come from CellularNetwork.
 */
package app.plugin;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;

import app.util.shared.SdkRequest;
import bridge.ResultCallback;
import work.ModePollTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;

/**
 * The login SDK's client. Creating it hands the SDK the app context and warms the SDK up; a login
 * request goes out over the cellular network that NetworkSwitchTask obtains.
 */
public final class AuthClient {
    public final CellularNetwork network = new CellularNetwork();
    public final String appId;
    public final String appKey;

    public AuthClient(Context context, String appId, String appKey) {
        // The hub holds only a weak reference to the application context.
        PluginHub.appContextRef = new WeakReference(context.getApplicationContext());
        this.appId = appId;
        this.appKey = appKey;
        PluginHub.getInstance().prepareAsync();
    }

    public void performRequest(Context context, int requestCode, Object network, ResultCallback callback) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            SdkRequest request = new SdkRequest();
            request.version = "1.0";
            request.sdkVersion = "1.0";
            request.interfaceVersion = "1.0";
            request.appId = this.appId;
            request.appPackage = context.getPackageName();
            request.mobileBrand = Build.BRAND;
            request.mobileModel = Build.MODEL;
            request.mobileSystem = Build.VERSION.RELEASE;
            request.clientType = "1";
            // The network type is read from the mode that ModePollTask last recorded.
            request.networkType = String.valueOf(ModePollTask.mode);
            request.funcType = String.valueOf(requestCode);
            // A dashless random UUID serves as the message id.
            request.msgId = UUID.randomUUID().toString().replace("-", "");
            request.timestamp = String.valueOf(System.currentTimeMillis());
            StringBuilder sign = new StringBuilder();
            // The sign is the MD5 of buildSign's output for the app key, as lowercase hex.
            for (byte b : MessageDigest.getInstance("MD5").digest(request.buildSign(this.appKey).getBytes(StandardCharsets.UTF_8))) {
                // Or-ing in 256 forces three hex digits before the first is dropped, keeping
                // leading zeros: byte 0x0a gives "10a", then "0a".
                sign.append(Integer.toHexString(b & 255 | 256).substring(1));
            }
            request.sign = sign.toString();
            // Uses the first cached "ip:port" entry when the cache holds one, otherwise the
            // resolved channel host on port 443.
            String address = LoginHosts.cachedIps != null && !LoginHosts.cachedIps.isEmpty() ? (String) LoginHosts.cachedIps.get(0) : PluginHub.resolveChannel() + ":443";
            // Binding the process sends this connection over the given network; the finally block
            // unbinds it even on failure.
            manager.bindProcessToNetwork((Network) network);
            HttpURLConnection connection = (HttpURLConnection) new URL("https://" + address + "/login").openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.toJson().toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // Statuses of 400 and above carry their body on the error stream, which may be null,
            // hence the check.
            try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                if (in != null) {
                    in.transferTo(body);
                }
            }
            // Only status 200 counts as success; any other status, including other 2xx codes, goes
            // to onError with its body.
            if (code == 200) {
                callback.onSuccess(body.toString("UTF-8"));
            } else {
                callback.onError(code, body.toString("UTF-8"));
            }
        } catch (Exception e) {
            // Any exception is reported as code -1 with the exception's text.
            callback.onError(-1, String.valueOf(e));
        } finally {
            manager.bindProcessToNetwork(null);
        }
    }
}
