/*
 * STAND-IN, not the real thing: plays the phone's watch-companion service, which WearEngine binds
 * by com.xfaith.glyphix.WEAR_ENGINE_ACTION, and the paired watch behind it, for Robolectric, where
 * neither exists. It reads each transaction in the layout that WearEngine writes, for protocol 262
 * and 263, keeps the callbacks registered with it, and computes each answer from what it received:
 * the packages installed through it, the messages and rpc calls sent to it. Answers go back on the
 * caller's thread, before the transaction returns.
 *
 * Interconnect authorization on 263 is a licence check: the auth registration is answered with a
 * fresh random fingerprint that no license can match, so message, send-file and install stay
 * refused there.
 *
 * register() enters it in Robolectric's package manager and binding table; BridgeStart and the
 * tests share it.
 */
package com.cyvevel.rtos.bridge;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

final class WatchStandIn extends Binder {
    static final String HEALTH = "com.heytap.health";
    static final ComponentName SERVICE = new ComponentName(HEALTH, HEALTH + ".WearEngineService");

    /**
     * What each transaction code means, by protocol; the index is the code.
     */
    private static final String[] CODES_262 = {null, "link", "register-link", "unregister-link",
            "info", "check", "launch", "message", "register-heartbeat", "unregister-heartbeat",
            "register-message", "unregister-message", "send-file", null, null, "install",
            "register-log", "rpc"};
    private static final String[] CODES_263 = {null, "link", null, "register-log", "rpc",
            "register-link", "unregister-link", "info", "check", "launch", "message",
            "register-heartbeat", "unregister-heartbeat", "register-message", "unregister-message",
            "send-file", "install", "register-auth"};

    private final int version;
    private final Set<String> installed = ConcurrentHashMap.newKeySet();
    /**
     * The callback Binders registered with the service, by kind: heartbeat, log, link, message.
     */
    private final Map<String, IBinder> callbacks = new ConcurrentHashMap<>();
    /**
     * The package named by the last icon sent to /user/jsapps/; the next package transfer installs
     * under that name.
     */
    private volatile String iconPackage;
    private final Binder protocol263 = new Binder() {
        {
            attachInterface(null, WearEngine.NEW);
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            return answer(true, code, data, reply) || super.onTransact(code, data, reply, flags);
        }
    };

    WatchStandIn(int version) {
        this.version = version;
        attachInterface(null, WearEngine.OLD);
    }

    /**
     * Installs the service (exported, answering the action), its binding, and a launcher activity
     * for the health app, in the running Robolectric application.
     */
    static WatchStandIn register(Application application, int version) {
        var service = new WatchStandIn(version);
        var packages = shadowOf(application.getPackageManager());
        var info = new ServiceInfo();
        info.packageName = HEALTH;
        info.name = SERVICE.getClassName();
        info.exported = true;
        packages.addOrUpdateService(info);
        packages.addIntentFilterForService(SERVICE, new IntentFilter(WearEngine.ACTION));
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(WearEngine.ACTION).setComponent(SERVICE), SERVICE, service);
        var launcher = new ComponentName(HEALTH, HEALTH + ".MainActivity");
        packages.addActivityIfNotPresent(launcher);
        var main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(launcher, main);
        return service;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        boolean modern = version >= 2006003;
        if (code == 14 || code == 18 && modern) {
            data.enforceInterface(WearEngine.OLD);
            reply.writeNoException();
            if (code == 14) reply.writeInt(version);
            else reply.writeStrongBinder(data.readInt() == 263 ? protocol263 : null);
            return true;
        }
        return !modern && answer(false, code, data, reply) || super.onTransact(code, data, reply, flags);
    }

    /**
     * Handles one call of the given protocol; false for a code that the protocol lacks.
     */
    private boolean answer(boolean modern, int code, Parcel data, Parcel reply) {
        String[] codes = modern ? CODES_263 : CODES_262;
        String operation = code > 0 && code < codes.length ? codes[code] : null;
        if (operation == null) return false;
        data.enforceInterface(modern ? WearEngine.NEW : WearEngine.OLD);
        if (reply != null) reply.writeNoException();
        // Fields that only the 263 layout carries come first and are read past.
        switch (operation) {
            case "link":
                reply.writeInt(callbacks.containsKey("link") ? 1 : 0);
                break;
            case "register-heartbeat":
            case "register-link":
            case "register-message":
            case "register-log":
                if (modern && !operation.equals("register-log")) data.readString();
                if (modern && (operation.equals("register-heartbeat") || operation.equals("register-message")))
                    data.readString();
                callbacks.put(operation.substring(9), data.readStrongBinder());
                break;
            case "unregister-heartbeat":
            case "unregister-link":
            case "unregister-message":
                callbacks.remove(operation.substring(11));
                break;
            case "register-auth":
                data.readString();
                data.readString();
                var fingerprint = new byte[16];
                new SecureRandom().nextBytes(fingerprint);
                notify(data.readStrongBinder(), "WearEngineMessageResolver", 1,
                        Journal.json("fingerprint", HexFormat.of().formatHex(fingerprint)).toString());
                break;
            case "info":
                if (modern) data.readString();
                resolve(data.readStrongBinder(), 1, Journal.json("version", version, "protocol", modern ? 263 : 262));
                break;
            case "check":
            case "launch": {
                if (modern) data.readString();
                String pkg = data.readString();
                boolean present = installed.contains(pkg);
                IBinder resolver = data.readStrongBinder();
                if (operation.equals("check")) resolve(resolver, 1, Journal.json("package", pkg, "installed", present));
                else if (present) resolve(resolver, 1, Journal.json("package", pkg, "launched", true));
                else resolve(resolver, 2, Journal.json("package", pkg, "error", "Not installed"));
                break;
            }
            case "message": {
                if (modern) data.readString();
                String app = data.readString();
                String message = data.readString();
                IBinder resolver = data.readStrongBinder();
                // The watch app sees the message and echoes it to the registered message resolver.
                notify(callbacks.get("message"), "WearEngineMessageResolver", 1, message);
                // A null resolver marks a notification that expects no answer.
                if (resolver != null) resolve(resolver, 1, Journal.json("appId", app, "message", message));
                break;
            }
            case "rpc": {
                String method = data.readString();
                String params = data.readString();
                IBinder resolver = data.readStrongBinder();
                try {
                    var parsed = new JSONObject(params);
                    if (method.equals("toggle_rpc_log_feature") && parsed.optInt("status") == 1)
                        notify(callbacks.get("log"), "WearEngineMessageResolver", 1, "rpc log on: " + params);
                    resolve(resolver, 1, Journal.json("method", method, "params", parsed));
                } catch (JSONException error) {
                    resolve(resolver, 2, Journal.json("method", method, "error", "params are not a JSON object"));
                }
                break;
            }
            case "send-file": {
                take(data);
                String name = data.readString();
                String remote = data.readString();
                data.readString();
                if (remote.startsWith("/user/jsapps/") && remote.endsWith(".png"))
                    iconPackage = remote.substring(13, remote.length() - 4);
                resolve(data.readStrongBinder(), 1, Journal.json("code", 200, "file", name, "remote", remote));
                break;
            }
            case "install": {
                if (modern) data.readString();
                take(data);
                String remote = data.readString();
                IBinder resolver = data.readStrongBinder();
                String pkg = iconPackage;
                iconPackage = null;
                if (pkg == null) {
                    resolve(resolver, 2, Journal.json("code", 400, "error", "Send the icon first"));
                } else {
                    installed.add(pkg);
                    resolve(resolver, 1, Journal.json("code", 200, "package", pkg, "remote", remote));
                }
                break;
            }
        }
        return true;
    }

    /**
     * Under Robolectric a received descriptor can be read only after the sender closed its copy,
     * and an early read fails for good, so the file is taken out of the parcel and left unread.
     */
    private static void take(Parcel data) {
        if (data.readInt() == 0) return;
        try {
            ParcelFileDescriptor.CREATOR.createFromParcel(data).close();
        } catch (IOException ignored) {
            // Only this side's copy is closed.
        }
    }

    private static void resolve(IBinder resolver, int code, JSONObject answer) {
        notify(resolver, "WearEngineProgressResolver", code, answer.toString());
    }

    private static void notify(IBinder target, String resolver, int code, String text) {
        if (target == null) return;
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.glyphix.mas." + resolver);
            data.writeString(text);
            target.transact(code, data, null, IBinder.FLAG_ONEWAY);
        } catch (RemoteException ignored) {
            // In-process callbacks do not fail remotely.
        } finally {
            data.recycle();
        }
    }
}
