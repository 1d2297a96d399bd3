/*
 * Watches the location service's binding to the voice runtime. A null binder or a dead binding
 * makes the service unbind with a reason string, while connection and ordinary disconnection are
 * only logged.
 */
package app.tracking;

import android.content.ComponentName;
import android.os.IBinder;
import android.util.Log;

import app.common.LogUtil;

import cn.belrario.app.LocationService;

public final class VoiceRuntimeConnection implements android.content.ServiceConnection {
  public VoiceRuntimeConnection(LocationService service) {
    this.service = service;
  }

  public final LocationService service;

  @Override
  public void onNullBinding(ComponentName name) {
    String componentName = name != null ? name.getClassName() : null;
    LogUtil.logWarning("Voice runtime returned null binder: ", componentName, "LocationService");
    service.unbindVoiceRuntime("null_binding");
  }

  @Override
  public void onBindingDied(ComponentName name) {
    String componentName = name != null ? name.getClassName() : null;
    LogUtil.logWarning("Voice runtime binding died: ", componentName, "LocationService");
    service.unbindVoiceRuntime("binding_died");
  }

  @Override
  public void onServiceConnected(ComponentName name, IBinder binder) {
    String componentName = name != null ? name.getClassName() : null;
    Log.i("LocationService", "Voice runtime bound: " + componentName);
  }

  /**
   * This case is only logged because after onServiceDisconnected the binding stays registered and
   * Android may reconnect it, so no unbind is done here.
   */
  @Override
  public void onServiceDisconnected(ComponentName name) {
    String componentName = name != null ? name.getClassName() : null;
    LogUtil.logWarning("Voice runtime disconnected: ", componentName, "LocationService");
  }
}
