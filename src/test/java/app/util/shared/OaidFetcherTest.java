/*
 * Checks that the device-id fetcher reads an id from a bound vendor service through a raw binder
 * transaction, releases that service, and falls back to a global setting when nothing can be
 * bound. The helper serve makes bindService connect at once to a Binder that answers only the
 * expected transaction code. The last test pins the field order and key placement used to sign a
 * request, and the JSON that request produces.
 */
package app.util.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Binder;
import android.os.Parcel;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class OaidFetcherTest {
    final Application app = RuntimeEnvironment.getApplication();
    final ShadowApplication system = shadowOf(app);

    /** Binds the vendor service at once; its binder answers id to the given code under its interface. */
    private void serve(ComponentName service, String descriptor, int code, String id) {
        // Direct connection runs onServiceConnected inside bindService, so getDeviceId can return
        // without the looper running.
        system.setBindServiceCallsOnServiceConnectedDirectly(true);
        system.setComponentNameAndServiceForBindService(service, new Binder() {
            @Override
            protected boolean onTransact(int asked, Parcel data, Parcel reply, int flags) {
                // enforceInterface throws if the caller wrote a different interface token, so a
                // passing test proves the fetcher wrote the right descriptor.
                data.enforceInterface(descriptor);
                reply.writeNoException();
                // Any other code gets "?", so the expected id only comes back when the fetcher
                // uses the right transaction code.
                reply.writeString(asked == code ? id : "?");
                return true;
            }
        });
    }

    @Test
    public void readsTheIdThatTheVendorServiceGives() {
        serve(new ComponentName("com.zui.deviceidservice", "com.zui.deviceidservice.DeviceidService"),
                "com.zui.deviceidservice.IDeviceidInterface", 1, "zui-oaid");
        assertEquals("zui-oaid", new OaidFetcher(app, 2).getDeviceId());
    }

    @Test
    public void msaReadsTheIdAndReleasesTheService() {
        serve(new ComponentName("com.mdid.msa", "com.mdid.msa.service.MsaIdService"), "com.bun.lib.MsaIdInterface", 3, "msa-oaid");
        OaidFetcher fetcher = new OaidFetcher(app, 0);
        assertEquals("msa-oaid", fetcher.getDeviceId());
        // Once the id is read, the fetcher's connection is the only one that has been unbound.
        assertEquals(Collections.singletonList(fetcher.connection), system.getUnboundServiceConnections());
    }

    @Test
    public void huaweiTakesTheSettingAndGivesNoneWithoutItsPackage() {
        // Binds to this action fail, and the vendor package is not installed, so the id has to
        // come from the setting.
        system.declareActionUnbindable("com.uodis.opendevice.OPENIDS_SERVICE");
        assertFalse(OaidFetcher.isPackageInstalled(app, "com.huawei.hwid"));
        Settings.Global.putString(app.getContentResolver(), "pps_oaid", "00000000-0000");
        assertEquals("", new OaidFetcher(app, 9).getDeviceId());
        // A new fetcher reads the setting again, and this value is returned unchanged.
        Settings.Global.putString(app.getContentResolver(), "pps_oaid", "a1b2-c3");
        assertEquals("a1b2-c3", new OaidFetcher(app, 9).getDeviceId());
    }

    @Test
    public void sdkRequestSignsItsFieldsInOrderAndSendsThemAsJson() throws Exception {
        SdkRequest r = new SdkRequest();
        r.sdkVersion = "v";
        r.appId = "app";
        r.operatorType = "1";
        r.networkType = "2";
        r.mobileBrand = "b";
        r.mobileModel = "m";
        r.mobileSystem = "s";
        r.clientType = "c";
        r.msgId = "id";
        r.timestamp = "t";
        r.appPackage = "p";
        r.appSign = "sig";
        r.ipv4List = "4";
        r.ipv6List = "6";
        r.tempPdr = "pdr";
        r.scrip = "sc";
        r.userCapaId = "u";
        r.funcType = "f";
        r.socketIp = "ip";
        // The fields are concatenated in a fixed order: v, app, 1, 2, b, m, s, c, id, t, then the
        // key, then p, sig, 4, 6, the fixed 001, pdr, sc, u, f, ip, and a trailing 0.
        assertEquals("vapp12bmscidtKEYpsig46001pdrscufip0", r.buildSign("KEY"));
        r.sign = "S";
        JSONObject json = r.toJson();
        assertEquals("S", json.getString("sign"));
        assertEquals("001", json.getString("sdkType"));
        // imsi is never set, yet it appears as an empty string, while oaid is left out of the JSON
        // altogether.
        assertEquals("", json.getString("imsi"));
        assertFalse(json.has("oaid"));
        assertEquals(json.toString(), r.toString());
    }
}
