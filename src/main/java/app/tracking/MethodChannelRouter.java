/*
 * Sends Flutter method-channel calls to one of MainActivity's static handlers, chosen by a route
 * id fixed at construction, so one class can serve several channels. Each handler gets the
 * activity, the call and the result object.
 */
package app.tracking;

import cn.belrario.app.MainActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public final class MethodChannelRouter implements MethodChannel.MethodCallHandler {
    /**
     * Picks the handler in onMethodCall. Ids 0 through 10 map to specific handlers; any other
     * value, negatives included, falls to the tracking diagnostics handler.
     */
    public final int routeId;
    public final MainActivity activity;

    public MethodChannelRouter(MainActivity activity, int i) {
        this.routeId = i;
        this.activity = activity;
    }

    @Override // io.flutter.plugin.common.MethodChannel.MethodCallHandler
    public final void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        // Each case returns right after delegating, so exactly one handler runs per call. For
        // example, a router built with id 7 sends every call to handleInstallApk, and one built
        // with 42 goes to handleTrackingDiagnostics.
        switch (this.routeId) {
            case 0:
                MainActivity.handleTrackingChannel(this.activity, methodCall, result);
                return;
            case 1:
                MainActivity.handleAppSignature(this.activity, methodCall, result);
                return;
            case 2:
                MainActivity.handleInitialFile(this.activity, methodCall, result);
                return;
            case 3:
                MainActivity.handleInitialLink(this.activity, methodCall, result);
                return;
            case 4:
                MainActivity.handleInitialAuthCode(this.activity, methodCall, result);
                return;
            case 5:
                MainActivity.handlePushOpenCall(this.activity, methodCall, result);
                return;
            case 6:
                MainActivity.handleNativeShare(this.activity, methodCall, result);
                return;
            case 7:
                MainActivity.handleInstallApk(this.activity, methodCall, result);
                return;
            case 8:
                MainActivity.handleSignalStrength(this.activity, methodCall, result);
                return;
            case 9:
                MainActivity.handleShowToast(this.activity, methodCall, result);
                return;
            case 10:
                MainActivity.handleDeviceChecks(this.activity, methodCall, result);
                return;
            default:
                MainActivity.handleTrackingDiagnostics(this.activity, methodCall, result);
                return;
        }
    }
}
