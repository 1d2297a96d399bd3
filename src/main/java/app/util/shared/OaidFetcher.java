/*
 * Reads a device identifier by binding to one of several identifier services, picked by type, or
 * by reading a global setting first for types outside 0 to 5. The constructor builds one
 * ServiceConnection from a code derived from type, handing it this fetcher. getDeviceId binds with
 * that connection and waits up to 3000 ms on binderQueue for a binder. It then sends one Parcel
 * transaction and reads a string reply. The empty string stands for "no id" on failure paths, and
 * most branches unbind once they are done. getOuid serves the type 5 branch, adding the app's
 * package name and a signing-certificate hash to the request.
 */
package app.util.shared;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.IBinder;
import android.os.Parcel;
import android.provider.Settings;
import android.text.TextUtils;

import java.security.MessageDigest;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class OaidFetcher extends DeviceIdSource {
    /**
     * The same instance goes to bindService and unbindService in each branch, so one fetcher holds
     * at most one live binding at a time through it.
     */
    public final ServiceConnection connection;
    public final Context context;
    /**
     * One-slot queue that getDeviceId polls for the service binder, waiting at most 3000 ms; a
     * null poll result means the wait timed out.
     */
    public final LinkedBlockingQueue binderQueue;
    /**
     * Chooses the getDeviceId branch: 0 to 5 each bind a named service, and any other value takes
     * the settings-then-bind route.
     */
    public final int type;

    /**
     * Maps type to the OaidServiceConnection code: 1 to 2, then 2..6 to 4..8. Type 0 and any other value get 3, the
     * same as the default branch of getDeviceId.
     */
    public OaidFetcher(Context context, int i) {
        this.type = i;
        this.binderQueue = new LinkedBlockingQueue(1);
        switch (i) {
            case 1:
                this.connection = new OaidServiceConnection(2, this);
                break;
            case 2:
                this.connection = new OaidServiceConnection(4, this);
                break;
            case 3:
                this.connection = new OaidServiceConnection(5, this);
                break;
            case 4:
                this.connection = new OaidServiceConnection(6, this);
                break;
            case 5:
                this.connection = new OaidServiceConnection(7, this);
                break;
            case 6:
                this.connection = new OaidServiceConnection(8, this);
                break;
            default:
                this.connection = new OaidServiceConnection(3, this);
                break;
        }
        // Assigned after the connection is constructed, so anything the connection constructor
        // reads from this.context at that moment is still null.
        this.context = context;
    }

    /**
     * Returns false for an empty name, a null context or any lookup failure, never throwing.
     */
    public static boolean isPackageInstalled(Context context, String str) {
        PackageInfo packageInfo = null;
        if (!TextUtils.isEmpty(str) && context != null) {
            try {
                PackageManager packageManager = context.getPackageManager();
                if (packageManager != null) {
                    // A package that is not installed makes getPackageInfo throw, which the empty
                    // catch turns into a null packageInfo and so a false result.
                    packageInfo = packageManager.getPackageInfo(str, PackageManager.GET_META_DATA);
                }
            } catch (Throwable th) {
            }
        }
        return packageInfo != null;
    }

    @Override
    public final String getDeviceId() {
        Context context = this.context;
        switch (this.type) {
            // Type 0 passes this app's package name as an extra and reads the id with transaction
            // code 3.
            case 0: {
                Intent intent = new Intent();
                intent.setClassName("com.mdid.msa", "com.mdid.msa.service.MsaIdService");
                intent.setAction("com.bun.msa.action.bindto.service");
                intent.putExtra("com.bun.msa.param.pkgname", context.getPackageName());
                ServiceConnection serviceConnection = this.connection;
                // When the bind call returns false, the branch returns "" at once without waiting
                // on the queue.
                boolean bindService = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                if (bindService) {
                    try {
                        // Blocks the calling thread for up to 3000 ms; an InterruptedException is
                        // caught below, and the service is still unbound.
                        IBinder binder = (IBinder) this.binderQueue.poll(3000, TimeUnit.MILLISECONDS);
                        if (binder != null) {
                            Parcel data = Parcel.obtain();
                            Parcel reply = Parcel.obtain();
                            String result;
                            try {
                                // The interface token heads the request as the AIDL stub expects;
                                // readException rethrows any exception the service wrote back,
                                // which lands in the catch.
                                data.writeInterfaceToken("com.bun.lib.MsaIdInterface");
                                binder.transact(3, data, reply, 0);
                                reply.readException();
                                result = reply.readString();
                            } catch (Throwable th) {
                                // The service is released after a failed read, as after a good one
                                data.recycle();
                                reply.recycle();
                                context.unbindService(serviceConnection);
                                return "";
                            }
                            data.recycle();
                            reply.recycle();
                            context.unbindService(serviceConnection);
                            return result;
                        }
                    } catch (Exception e) {
                    }
                    // No binder arrived within the wait
                    context.unbindService(serviceConnection);
                }
                return "";
            }
            // Type 1 follows the same wait, transact with code 3 and read, keeping "" as the
            // result on any failure.
            case 1: {
                Intent intent = new Intent();
                intent.setAction("com.asus.msa.action.ACCESS_DID");
                intent.setComponent(new ComponentName("com.asus.msa.SupplementaryDID", "com.asus.msa.SupplementaryDID.SupplementaryDIDService"));
                ServiceConnection serviceConnection = this.connection;
                boolean bindService = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                String result = "";
                try {
                    if (bindService) {
                        // An interrupted wait is caught by the outer catch, so control still
                        // reaches the unbind.
                        IBinder binder = (IBinder) this.binderQueue.poll(3000, TimeUnit.MILLISECONDS);
                        if (binder != null) {
                            Parcel data = Parcel.obtain();
                            Parcel reply = Parcel.obtain();
                            try {
                                data.writeInterfaceToken("com.asus.msa.SupplementaryDID.IDidAidlInterface");
                                binder.transact(3, data, reply, 0);
                                reply.readException();
                                result = reply.readString();
                            } catch (Throwable th) {
                            }
                            data.recycle();
                            reply.recycle();
                        }
                    }
                } catch (Exception e) {
                }
                // Unbinds after a read, a failed transact or a wait without a binder alike.
                if (bindService) context.unbindService(serviceConnection);
                return result;
            }
            // Type 2 obtains its parcels before the wait, so the finally block recycles them and
            // unbinds on every path after a successful bind, even when no binder arrives.
            case 2: {
                Intent intent = new Intent();
                intent.setClassName("com.zui.deviceidservice", "com.zui.deviceidservice.DeviceidService");
                ServiceConnection serviceConnection = this.connection;
                boolean bindService = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                String result = "";
                if (bindService) {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        IBinder binder = (IBinder) this.binderQueue.poll(3000, TimeUnit.MILLISECONDS);
                        if (binder != null) {
                            data.writeInterfaceToken("com.zui.deviceidservice.IDeviceidInterface");
                            // Types 2, 3, 4 and the default route use transaction code 1, while
                            // types 0 and 1 use code 3.
                            binder.transact(1, data, reply, 0);
                            reply.readException();
                            result = reply.readString();
                        }
                    } catch (Exception e) {
                    } finally {
                        reply.recycle();
                        data.recycle();
                        context.unbindService(serviceConnection);
                    }
                }
                return result;
            }
            // Type 3 catches only InterruptedException around the wait; failures during the
            // transaction itself are swallowed by the inner Throwable catch.
            case 3: {
                Intent intent = new Intent();
                intent.setClassName("com.samsung.android.deviceidservice", "com.samsung.android.deviceidservice.DeviceIdService");
                ServiceConnection serviceConnection = this.connection;
                boolean bindService = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                String result = "";
                if (bindService) {
                    try {
                        IBinder binder = (IBinder) this.binderQueue.poll(3000, TimeUnit.MILLISECONDS);
                        if (binder != null) {
                            Parcel data = Parcel.obtain();
                            Parcel reply = Parcel.obtain();
                            try {
                                data.writeInterfaceToken("com.samsung.android.deviceidservice.IDeviceIdService");
                                binder.transact(1, data, reply, 0);
                                reply.readException();
                                result = reply.readString();
                            } catch (Throwable th) {
                            }
                            reply.recycle();
                            data.recycle();
                        }
                    } catch (InterruptedException e) {
                    }
                    // Unbinds whether or not a binder arrived and the read succeeded.
                    context.unbindService(serviceConnection);
                }
                return result;
            }
            // Type 4 has the same shape as type 3 with a different service and token.
            case 4: {
                Intent intent = new Intent();
                intent.setClassName("com.coolpad.deviceidsupport", "com.coolpad.deviceidsupport.DeviceIdService");
                ServiceConnection serviceConnection = this.connection;
                boolean bindService = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                String result = "";
                if (bindService) {
                    try {
                        IBinder binder = (IBinder) this.binderQueue.poll(3000, TimeUnit.MILLISECONDS);
                        if (binder != null) {
                            Parcel data = Parcel.obtain();
                            Parcel reply = Parcel.obtain();
                            try {
                                data.writeInterfaceToken("com.coolpad.deviceidsupport.IDeviceIdManager");
                                binder.transact(1, data, reply, 0);
                                reply.readException();
                                result = reply.readString();
                            } catch (Throwable th) {
                            }
                            reply.recycle();
                            data.recycle();
                        }
                    } catch (InterruptedException e) {
                    }
                    // Unbinds whether or not a binder arrived and the read succeeded.
                    context.unbindService(serviceConnection);
                }
                return result;
            }
            // Type 5 hands the polled binder, possibly null, to getOuid, which returns "" for
            // null. A timed-out wait therefore still reaches the unbind, but a Throwable thrown
            // inside this try skips it.
            case 5: {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName("com.heytap.openid", "com.heytap.openid.IdentifyService"));
                intent.setAction("action.com.heytap.openid.OPEN_ID_SERVICE");
                ServiceConnection serviceConnection = this.connection;
                boolean bindService = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                String result = "";
                if (bindService) {
                    try {
                        result = getOuid((IBinder) this.binderQueue.poll(3000, TimeUnit.MILLISECONDS));
                        context.unbindService(serviceConnection);
                    } catch (Throwable th) {
                    }
                }
                return result;
            }
            default: {
                try {
                    // No service is bound when the global setting already holds a usable id.
                    String string = Settings.Global.getString(context.getContentResolver(), "pps_oaid");
                    // An id made only of zeros and dashes counts as missing
                    if (!TextUtils.isEmpty(string) && !string.replaceAll("0", "").replaceAll("-", "").isEmpty()) {
                        // For example "0000-0000" reduces to an empty string after removing zeros
                        // and dashes, so it falls through to the service bind, while "0a-00"
                        // reduces to "a" and is returned.
                        return string;
                    }
                    Intent intent = new Intent("com.uodis.opendevice.OPENIDS_SERVICE");
                    // Targets the first installed of three packages, checked in order; if none is
                    // installed, the intent still names the first package.
                    if (isPackageInstalled(context, "com.huawei.hwid")) {
                        intent.setPackage("com.huawei.hwid");
                    } else if (isPackageInstalled(context, "com.huawei.hms")) {
                        intent.setPackage("com.huawei.hms");
                    } else if (isPackageInstalled(context, "com.huawei.hwid.tv")) {
                        intent.setPackage("com.huawei.hwid.tv");
                    } else {
                        intent.setPackage("com.huawei.hwid");
                    }
                    ServiceConnection serviceConnection = this.connection;
                    if (context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
                        String result = "";
                        try {
                            IBinder binder = (IBinder) this.binderQueue.poll(3000, TimeUnit.MILLISECONDS);
                            if (binder != null) {
                                Parcel data = Parcel.obtain();
                                Parcel reply = Parcel.obtain();
                                try {
                                    data.writeInterfaceToken("com.uodis.opendevice.aidl.OpenDeviceIdentifierService");
                                    binder.transact(1, data, reply, 0);
                                    reply.readException();
                                    result = reply.readString();
                                } catch (Throwable th) {
                                    th.printStackTrace();
                                    // A failed transaction leaves result as "", and the finally
                                    // block still recycles both parcels before the unbind below.
                                    result = "";
                                } finally {
                                    data.recycle();
                                    reply.recycle();
                                }
                            }
                        } catch (Exception e) {
                            result = "";
                        } catch (Error e) {
                            context.unbindService(serviceConnection);
                            throw e;
                        }
                        context.unbindService(serviceConnection);
                        return result;
                    }
                    // Reached only when the bind call returned false.
                    return "";
                } catch (Exception e) {
                    e.printStackTrace();
                    return "";
                }
            }
        }
    }

    /**
     * Asks the bound service for the id by sending the package name, the SHA-1 hex of the first
     * signing certificate and the literal "OUID". It returns "" for a null binder or any
     * exception, and still sends the request with an empty hash when the signature lookup fails.
     */
    public String getOuid(IBinder iBinder) {
        String str;
        if (iBinder == null) {
            return "";
        }
        Context context = this.context;
        String packageName = context.getPackageName();
        try {
            // Only the first signature in the array is hashed; an app signed with several
            // certificates is identified by that one alone.
            Signature[] signatures = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            if (signatures != null && signatures.length > 0) {
                byte[] byteArray = signatures[0].toByteArray();
                byte[] digest = MessageDigest.getInstance("SHA1").digest(byteArray);
                StringBuilder sb = new StringBuilder();
                for (byte b : digest) {
                    // Forces two hex digits per byte: byte 10 gives 10|256 = 266, hex "10a",
                    // substring "0a"; byte -1 gives 255|256 = 511, hex "1ff", substring "ff". A
                    // 20-byte SHA-1 digest thus yields 40 characters.
                    sb.append(Integer.toHexString(b & 255 | 256).substring(1, 3));
                }
                str = sb.toString();
            } else {
                str = "";
            }
        } catch (Exception e) {
            str = "";
        }
        try {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.heytap.openid.IOpenID");
                data.writeString(packageName);
                data.writeString(str);
                data.writeString("OUID");
                iBinder.transact(1, data, reply, 0);
                reply.readException();
                // The finally block recycles both parcels before this value or the catch's "" is
                // returned.
                return reply.readString();
            } finally {
                data.recycle();
                reply.recycle();
            }
        } catch (Exception e) {
            return "";
        }
    }
}
