/*
 * Binds to an external service that answers a fixed intent action, probes its version, registers
 * local Binder callbacks with it, and then turns JSON commands into Binder transactions whose
 * results arrive later on those callbacks. Binding and disconnect work runs on the main looper.
 * Every blocking transaction runs on one single-thread worker, so remote calls are serialized. A
 * generation counter, bumped on each connect and disconnect, tags each connection, callback and
 * job, so anything started under an older connection is ignored. Job outcomes go to the journal,
 * and install snapshots live in per-job cache directories that are deleted when the job ends.
 */
package com.cyvevel.rtos.bridge;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

final class WearEngine {
    /**
     * Intent action used both to list candidate services and to bind the chosen one.
     */
    static final String ACTION = "com.xfaith.glyphix.WEAR_ENGINE_ACTION";
    /**
     * Interface token for older services; NEW appends the suffix 263 and is chosen through
     * modern() once the version is known.
     */
    static final String OLD = "com.glyphix.mas.GlyphixWear";
    static final String NEW = OLD + "263";

    private final Context context;
    private final Journal journal;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Single thread, so outgoing transactions and install cleanups run one at a time, in the order
     * they were submitted.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Maps a job id to the Binder waiting for that job's result. If an entry is still present when
     * the 180 second timer fires, no terminal callback arrived.
     */
    private final Map<String, Binder> callbacks = new ConcurrentHashMap<>();
    /**
     * Maps a job id to its install snapshot directory in the cache dir; cleanupInstall removes the
     * entry and the files.
     */
    private final Map<String, File> installs = new ConcurrentHashMap<>();
    private ServiceConnection connection;
    /**
     * Written from both the worker and main threads, hence volatile; null whenever no usable
     * connection exists.
     */
    private volatile IBinder remote;
    private volatile String descriptor = OLD;
    private volatile int version;
    /**
     * Incremented by connect and by every disconnectNow; callbacks, timers and jobs capture it and
     * do nothing once it has moved on.
     */
    private volatile int generation;
    private volatile boolean closing;
    /**
     * Set only by the auth callback, when the reported fingerprint equals the license given to
     * connect; cleared on disconnect.
     */
    private volatile boolean authorized;
    private volatile String appId = "test";
    private volatile String servicePackage = "";
    private volatile String state = "disconnected";
    /**
     * Strong references to the callback Binders handed to the service, kept while registered and
     * nulled on disconnect.
     */
    private Binder heartbeat;
    private Binder rpc;
    private Binder messages;
    private Binder link;
    private Binder auth;

    WearEngine(Context context, Journal journal) {
        this.context = context;
        this.journal = journal;
    }

    /**
     * Writer appends arguments after the interface token; Reader decodes the reply after the
     * exception header; Callback receives the code and a parcel already past the checked token.
     */
    interface Writer { void write(Parcel data) throws Exception; }
    interface Reader<T> { T read(Parcel reply) throws Exception; }
    interface Callback { void accept(int code, Parcel data) throws Exception; }

    /**
     * Performs one synchronous Binder call: it writes the token, lets the writer add arguments,
     * and passes the reply to the reader only after readException has rethrown any remote
     * exception. Both parcels are always recycled, even when something throws, so a Reader must
     * copy out what it needs rather than keep the parcel.
     */
    private <T> T call(IBinder target, String token, int code, Writer writer,
            Reader<T> reader) throws Exception {
        if (target == null || !target.isBinderAlive())
            throw new IllegalStateException("Wear Engine is disconnected");
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(token);
            writer.write(data);
            // A false return means the remote does not handle this code; that becomes an
            // IOException instead of a read of an empty reply.
            if (!target.transact(code, data, reply, 0))
                throw new IOException("Unsupported Binder transaction " + code);
            // Must precede the reader, because the reply begins with the exception header.
            reply.readException();
            return reader.read(reply);
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * Reads remote and descriptor when it runs, so a queued call targets whatever connection is
     * current at that moment, not when it was queued.
     */
    private void transact(int code, Writer writer) throws Exception {
        call(remote, descriptor, code, writer, reply -> null);
    }

    // Services at version 2006003 or newer use the 263 interface.
    private boolean modern() {
        return version >= 2006003;
    }

    /**
     * Asks the package manager for every service that resolves ACTION and reports package, class
     * and exported flag for each; the array is empty if none is installed.
     */
    JSONArray services() {
        JSONArray result = new JSONArray();
        Intent intent = new Intent(ACTION);
        for (ResolveInfo info : context.getPackageManager()
                .queryIntentServices(intent, 0)) {
            result.put(Journal.json(
                    "package", info.serviceInfo.packageName,
                    "class", info.serviceInfo.name,
                    "exported", info.serviceInfo.exported));
        }
        return result;
    }

    /**
     * Snapshot of the volatile fields. The protocol is 263 when version is at least 2006003 and
     * 262 otherwise; for example, version 2006002 reports 262.
     */
    JSONObject status() {
        return Journal.json(
                "state", state,
                "service", servicePackage,
                "masVersion", version,
                "protocol", modern() ? 263 : 262,
                "appId", appId,
                "messageAuthorized", authorized,
                "services", services());
    }

    /**
     * Reads the arguments on the caller's thread and does the rest on the main looper: tear down
     * any current connection, claim a new generation, pick the service and start an asynchronous
     * bind. The outcome is reported later through journal events, not returned.
     */
    void connect(JSONObject args) {
        if (closing) throw new IllegalStateException("Bridge is stopping");
        // A missing service key falls back to one default package. An explicit empty string means:
        // take the only candidate if exactly one exists.
        String selectedService = args.optString("service", "com.heytap.health");
        String selectedApp = args.optString("appId", "test");
        String expectedFingerprint = args.optString("license", "test");
        main.post(() -> {
            // disconnectNow bumps generation itself; the further increment gives this connection
            // its own epoch, which all of its callbacks and timers compare against.
            disconnectNow();
            appId = selectedApp;
            final int epoch = ++generation;
            List<ResolveInfo> candidates = context.getPackageManager()
                    .queryIntentServices(new Intent(ACTION), 0);
            ResolveInfo selectedInfo = null;
            for (ResolveInfo candidate : candidates) {
                if (selectedService.equals(candidate.serviceInfo.packageName)) {
                    selectedInfo = candidate;
                    break;
                }
            }
            // The fallback applies only when service was empty and exactly one service is
            // installed; with two candidates, the state becomes service_not_found.
            if (selectedInfo == null && selectedService.isEmpty() && candidates.size() == 1)
                selectedInfo = candidates.get(0);
            if (selectedInfo == null) {
                state = "service_not_found";
                journal.event("connect.failed", status());
                return;
            }
            servicePackage = selectedInfo.serviceInfo.packageName;
            Intent bind = new Intent(ACTION).setComponent(new ComponentName(
                    servicePackage, selectedInfo.serviceInfo.name));
            bind.putExtra("packageName", context.getPackageName());
            bind.putExtra("appId", appId);
            bind.putExtra("license", expectedFingerprint);
            state = "binding";
            // ServiceConnection callbacks arrive on the main thread. The connected path moves to
            // the worker because it makes several blocking Binder calls.
            connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    worker.execute(() -> {
                        try {
                            // The version probe always uses the old token and code 14 on the bound
                            // binder, because the protocol is not known yet.
                            int detected = call(binder, OLD, 14,
                                    data -> {}, reply -> reply.readInt());
                            IBinder selected = binder;
                            // For version 2006003 or newer, code 18 with argument 263 returns a
                            // second binder that all later calls use; older services are used
                            // directly.
                            if (detected >= 2006003) {
                                selected = call(binder, OLD, 18, data -> data.writeInt(263),
                                        reply -> reply.readStrongBinder());
                            }
                            // A newer connect or a disconnect may have happened during the probes;
                            // in that case this connection publishes nothing.
                            if (epoch != generation) return;
                            version = detected;
                            remote = selected;
                            // descriptor is derived from the version just stored, so remote,
                            // version and descriptor stay consistent with each other.
                            descriptor = modern() ? NEW : OLD;
                            if (selected == null)
                                throw new IOException("263 Binder is null");
                            // Checks that the binder reports the token all following calls will
                            // write, so a mismatch fails before any registration.
                            if (!descriptor.equals(selected.getInterfaceDescriptor()))
                                throw new IOException("Unexpected interface descriptor");
                            // Callback Binders are created here, under the current generation, so
                            // each captures this connection's epoch.
                            heartbeat = callback(
                                    "WearEngineHearBeatResolver",
                                    (code, data) -> {});
                            rpc = callback("WearEngineMessageResolver",
                                    (code, data) -> journal.event(
                                            "watch.log", data.readString()));
                            messages = callback("WearEngineMessageResolver",
                                    (code, data) -> journal.event(
                                            "watch.message", data.readString()));
                            link = callback("WearEngineDeviceLinkStatusResolver",
                                    (code, data) -> journal.event(
                                            "watch.link", data.readInt() != 0));
                            // Registration order is heartbeat, log resolver, link status, then
                            // message resolver. Newer services expect the calling package (and for
                            // some calls an id string) ahead of the Binder and use other codes;
                            // for example, heartbeat is 11 on newer services and 8 on older ones.
                            transact(modern() ? 11 : 8, data -> {
                                if (modern()) {
                                    data.writeString(context.getPackageName());
                                    data.writeString(appId);
                                }
                                data.writeStrongBinder(heartbeat);
                            });
                            transact(modern() ? 3 : 16, data -> data
                                    .writeStrongBinder(rpc));
                            transact(modern() ? 5 : 2, data -> {
                                if (modern()) data.writeString(context.getPackageName());
                                data.writeStrongBinder(link);
                            });
                            transact(modern() ? 13 : 10, data -> {
                                if (modern()) {
                                    data.writeString(context.getPackageName());
                                    data.writeString("wear-engine-" + context.getPackageName());
                                }
                                data.writeStrongBinder(messages);
                            });
                            // Only newer services get an auth callback. Until it reports a
                            // matching fingerprint, message, send-file and install are refused on
                            // them.
                            if (modern()) {
                                auth = callback("WearEngineMessageResolver",
                                        (code, data) -> {
                                            JSONObject authResult = new JSONObject(
                                                    data.readString());
                                            // Compared against the license passed to connect; a
                                            // different or missing fingerprint leaves authorized
                                            // false.
                                            authorized = expectedFingerprint.equals(
                                                    authResult.optString("fingerprint"));
                                            journal.event("watch.auth", authorized);
                                            if (authorized) {
                                                // The follow-up transaction is queued on the worker
                                                // rather than made on the Binder callback thread,
                                                // and it is dropped if the connection changed in the
                                                // meantime.
                                                worker.execute(() -> {
                                                    if (epoch != generation) return;
                                                    try {
                                                        transact(10, request -> {
                                                            request.writeString(context
                                                                    .getPackageName());
                                                            request.writeString(appId);
                                                            request.writeString(
                                                                    "{\"event\":\"OnOpen\",\"data\":{}}");
                                                            // Null callback Binder: no result is expected for
                                                            // this notification.
                                                            request.writeStrongBinder(null);
                                                        });
                                                    } catch (Exception e) {
                                                        journal.event(
                                                                "auth.notify_failed",
                                                                e.getClass().getSimpleName());
                                                    }
                                                });
                                            }
                                        });
                                transact(17, data -> {
                                    data.writeString(context.getPackageName());
                                    data.writeString("wear-engine-auth-"
                                            + context.getPackageName());
                                    data.writeStrongBinder(auth);
                                });
                            }
                            // Reached only when every registration succeeded; any exception jumps
                            // to the catch, which marks the connection failed instead. A connection
                            // dropped or replaced during the registrations publishes nothing.
                            if (epoch != generation) return;
                            state = "bound";
                            journal.event("connect.bound", status());
                        } catch (Exception e) {
                            // Failures of a superseded connection stay silent, so they cannot
                            // overwrite the state of a newer one.
                            if (epoch == generation) {
                                state = "failed";
                                remote = null;
                                journal.event("connect.failed", e.toString());
                            }
                        }
                    });
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // All three loss callbacks go through lost(), which ignores them once this
                    // connection is no longer current.
                    lost(epoch, "service_disconnected");
                }

                @Override
                public void onNullBinding(ComponentName name) {
                    lost(epoch, "null_binding");
                }

                @Override
                public void onBindingDied(ComponentName name) {
                    lost(epoch, "binding_died");
                }
            };
            try {
                // When bindService returns false, there is nothing to unbind, so connection is
                // cleared and the refusal reported here. The timeout below then does nothing,
                // because state is no longer binding.
                if (!context.bindService(bind, connection, Context.BIND_AUTO_CREATE)) {
                    state = "bind_rejected";
                    connection = null;
                    journal.event("connect.failed", status());
                }
            } catch (Exception e) {
                state = "failed";
                journal.event("connect.failed", e.toString());
            }
            // Fires 15 s later for this epoch only. It reports bind_timeout if state is still
            // binding, which covers both a missing service callback and a worker registration that
            // has not finished; that worker may still set bound afterwards.
            main.postDelayed(() -> {
                if (epoch == generation && "binding".equals(state)) {
                    state = "bind_timeout";
                    journal.event("connect.failed", "No service callback within 15s");
                }
            }, 15_000L);
        });
    }

    /**
     * Handles a dropped binding for the current epoch only. It clears remote and job callbacks,
     * fails pending jobs with the reason and deletes install snapshots. It neither bumps
     * generation nor unbinds, so the ServiceConnection stays registered.
     */
    private void lost(int epoch, String reason) {
        if (epoch != generation) return;
        remote = null;
        state = reason;
        callbacks.clear();
        journal.failPending(reason);
        cleanupInstalls();
        journal.event("connect.lost", reason);
    }

    /**
     * Builds a local Binder for the service to call back. The token is the fixed prefix plus name,
     * and the generation is captured at creation, so after a disconnect or reconnect the body is
     * skipped while the call is still acknowledged.
     */
    private Binder callback(final String name, final Callback body) {
        final String token = "com.glyphix.mas." + name;
        final int epoch = generation;
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply,
                    int flags) throws RemoteException {
                // Answers the descriptor query, so getInterfaceDescriptor on the caller's proxy
                // returns token.
                if (code == INTERFACE_TRANSACTION) {
                    if (reply != null) reply.writeString(token);
                    return true;
                }
                // Resolver callbacks use transaction codes 1 to 3.
                if (code < 1 || code > 3)
                    return super.onTransact(code, data, reply, flags);
                // Throws SecurityException if the caller wrote a different token, before any body
                // runs.
                data.enforceInterface(token);
                if (epoch == generation) {
                    try {
                        body.accept(code, data);
                    } catch (Exception e) {
                        // Body exceptions are logged by class name only and never reach the
                        // caller; the reply still reports no exception.
                        journal.event("callback.error", e.getClass().getSimpleName());
                    }
                }
                if (reply != null) reply.writeNoException();
                return true;
            }
        };
    }

    /**
     * Validates the command, creates a journal job and returns its id at once. The transaction is
     * queued on the worker, and the outcome is written later by the progress resolver, the catch
     * block or the 180 second timer. The epoch is taken now, so a reconnect before the worker runs
     * fails the job with Connection changed.
     */
    String execute(JSONObject args) {
        String command = args.optString("command");
        if (!Arrays.asList("info", "link", "check", "launch", "install",
                "message", "send-file", "rpc", "logs").contains(command))
            throw new IllegalArgumentException("Unknown command");
        String id = journal.newJob(command);
        int epoch = generation;
        Binder resolver = callback("WearEngineProgressResolver", (code, data) -> {
            // Ignores callbacks for jobs that are no longer pending, such as jobs that already
            // timed out or failed.
            if (!journal.pending(id)) return;
            String raw = data.readString();
            Object parsed;
            try {
                // The reply is parsed as any JSON value. A null string becomes JSON null, and
                // unparsable text is kept as a plain string; for example, ok with no quotes stays
                // the string ok.
                parsed = new JSONTokener(raw == null ? "null" : raw).nextValue();
            } catch (JSONException ignored) {
                parsed = raw == null ? "" : raw;
            }
            // For install, callback code 1 still counts as failure unless the payload is an object
            // whose numeric code equals 200. For example, code 1 with {"code":500}, or with a bare
            // string, yields failed.
            boolean appCodeFailure = command.equals("install") && code == 1
                    && (!(parsed instanceof JSONObject)
                    || !(((JSONObject) parsed).opt("code") instanceof Number)
                    || ((Number) ((JSONObject) parsed).opt("code")).doubleValue()
                    != 200);
            // Code 1 maps to success, code 2 to failed, and code 3 to pending, since the callback
            // only passes codes 1 to 3.
            journal.result(id, code == 1 && !appCodeFailure ? "success" : (code == 2 || appCodeFailure ? "failed" : "pending"), parsed);
            // Code 3 is progress, so the job keeps its callback entry and snapshot; codes 1 and 2
            // end it.
            if (code != 3) {
                callbacks.remove(id);
                cleanupInstall(id);
            }
        });
        callbacks.put(id, resolver);
        // Whoever removes the callbacks entry first decides the outcome: the resolver, the catch
        // block or this timer. A job therefore gets at most one timeout result.
        main.postDelayed(() -> {
            if (callbacks.remove(id) != null) {
                journal.result(id, "timeout", "No terminal watch callback; operation may still complete on the watch");
                cleanupInstall(id);
            }
        }, 180_000L);
        worker.execute(() -> {
            try {
                if (epoch != generation) throw new IOException("Connection changed");
                if (!"bound".equals(state)) throw new IOException("Bind the service first");
                switch (command) {
                    case "link": {
                        // link reads its answer synchronously from the reply, so it completes here
                        // and removes its own callback entry; the resolver is never sent.
                        boolean connected = call(remote, descriptor, 1, data -> {}, reply -> reply.readInt() != 0);
                        callbacks.remove(id);
                        journal.result(id, "success", Journal.json("connected", connected));
                        break;
                    }
                    case "info":
                        transact(modern() ? 7 : 4,
                                data -> {
                                    if (modern()) data.writeString(context.getPackageName());
                                    data.writeStrongBinder(resolver);
                                });
                        break;
                    case "check":
                    case "launch": {
                        String pkg = args.getString("package");
                        // Requires at least two dot-separated segments of letters, digits or
                        // underscores; for example, a.b passes, while abc and a..b fail.
                        if (!pkg.matches("[A-Za-z0-9_]+(\\.[A-Za-z0-9_]+)+"))
                            throw new IllegalArgumentException("Invalid package name");
                        // check uses code 8 on newer services and 5 on older ones; launch uses 9
                        // and 6.
                        int methodCode = command.equals("check")
                                ? (modern() ? 8 : 5) : (modern() ? 9 : 6);
                        transact(methodCode, data -> {
                            if (modern()) data.writeString(context.getPackageName());
                            data.writeString(pkg);
                            data.writeStrongBinder(resolver);
                        });
                        break;
                    }
                    case "message":
                        // On newer services, messages need a matching auth callback first; older
                        // services skip this check.
                        if (modern() && !authorized)
                            throw new IllegalStateException("Watch interconnect authorization pending; use matching appId/license");
                        transact(modern() ? 10 : 7,
                                data -> {
                                    if (modern()) data.writeString(context.getPackageName());
                                    data.writeString(appId);
                                    data.writeString(args.getString("message"));
                                    data.writeStrongBinder(resolver);
                                });
                        break;
                    case "rpc":
                    case "logs": {
                        // logs is an rpc with a fixed method and params {"status":1} or
                        // {"status":0}; enabled defaults to true, so omitting it gives status 1.
                        final String method = command.equals("logs")
                                ? "toggle_rpc_log_feature" : args.getString("method");
                        final String params = command.equals("logs")
                                ? Journal.json("status", args.optBoolean("enabled", true) ? 1 : 0).toString()
                                : args.optString("params", "{}");
                        transact(modern() ? 4 : 17, data -> {
                            data.writeString(method);
                            data.writeString(params);
                            data.writeStrongBinder(resolver);
                        });
                        break;
                    }
                    case "install":
                    case "send-file": {
                        if (command.equals("send-file") && modern() && !authorized)
                            throw new IllegalStateException("Watch interconnect authorization pending; use matching appId/license");
                        String file = args.getString("file");
                        // File names are 1 to 100 letters, digits, dots, underscores or dashes and
                        // may not start with a dot, which keeps the path inside inbox; for
                        // example, ../x is rejected.
                        if (!file.matches("[a-zA-Z0-9._-]{1,100}") || file.startsWith("."))
                            throw new IllegalArgumentException("Invalid file name");
                        File local = new File(context.getFilesDir(), "inbox/" + file);
                        if (!local.isFile() || local.length() == 0)
                            throw new IOException("Upload file first");
                        if (command.equals("install")) {
                            installWithIcon(id, epoch, local, args, resolver);
                            break;
                        }
                        // The descriptor is closed when this block exits, after transact has
                        // returned. The leading 1 written before it marks a non-null parcelable,
                        // as AIDL does.
                        try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(
                                local, ParcelFileDescriptor.MODE_READ_ONLY)) {
                            transact(modern() ? 15 : 12, data -> {
                                data.writeInt(1);
                                fd.writeToParcel(data, 0);
                                data.writeString(file);
                                data.writeString(args.getString("remote"));
                                data.writeString(appId);
                                data.writeStrongBinder(resolver);
                            });
                        }
                        break;
                    }
                    default:
                        throw new IllegalArgumentException(command);
                }
            } catch (Exception e) {
                callbacks.remove(id);
                journal.result(id, "failed", e.toString());
                cleanupInstall(id);
            }
        });
        return id;
    }

    /**
     * Installs in two transfers. It copies the upload into a per-job snapshot, derives the package
     * name and a PNG icon, and sends the icon file. Only after the icon callback reports code 1
     * with payload code 200 does it send the package, with the install resolver. Runs on the
     * worker; the second transfer starts from the icon callback, also on the worker.
     */
    private void installWithIcon(String id, int epoch, File local,
            JSONObject args, Binder installResolver) throws Exception {
        journal.event("install.stage", Journal.json(
                "id", id, "stage", "prepare_icon"));
        File dir = new File(context.getCacheDir(), "install-" + id);
        // mkdir fails if the directory already exists, so a job's snapshot directory is never
        // reused.
        if (!dir.mkdir()) throw new IOException("Cannot prepare install snapshot");
        // Registered before any later step can fail, so the cleanupInstall in execute's catch
        // removes the snapshot.
        installs.put(id, dir);
        File bundle = new File(dir, "bundle.pkg");
        Files.copy(local.toPath(), bundle.toPath());
        // Uploads whose names start with selected- are consumed, meaning the original is deleted
        // after the copy; other uploads are kept.
        if (local.getName().startsWith("selected-") && !local.delete()) {
            journal.event("install.cleanup_failed", id);
        }
        String target;
        byte[] png;
        // The package name comes from the snapshot. The icon comes from an uploaded file when
        // iconFile is given and from the bundle otherwise; both pass through WatchIconPng.encode.
        try (GlyphixPackage glyphixPackage = new GlyphixPackage(bundle)) {
            target = glyphixPackage.packageName;
            if (args.has("iconFile")) {
                String icon = args.getString("iconFile");
                if (!icon.matches("[a-zA-Z0-9][a-zA-Z0-9._-]{0,99}"))
                    throw new IOException("Invalid icon file");
                File iconFile = new File(context.getFilesDir(), "inbox/" + icon);
                // Icon uploads larger than 4 * 1024 * 1024 = 4194304 bytes are rejected before
                // they are read.
                if (!iconFile.isFile() || iconFile.length() > 4 * 1024 * 1024)
                    throw new IOException("Upload matching icon first (max 4 MiB)");
                png = WatchIconPng.encode(Files.readAllBytes(iconFile.toPath()));
                if (iconFile.getName().startsWith("selected-")
                        && !iconFile.delete()) {
                    journal.event("install.cleanup_failed", id);
                }
            } else {
                png = WatchIconPng.encode(glyphixPackage.icon());
            }
        }
        // Checked before anything is transferred. The thrown exception reaches execute's catch,
        // which fails the job and deletes the snapshot.
        if (modern() && !authorized)
            throw new IOException("Icon transfer needs matching appId/license interconnect authorization; package was not sent");
        File iconFile = new File(dir, target + ".png");
        try (OutputStream output = new FileOutputStream(iconFile)) {
            output.write(png);
        }
        // Set by the first terminal icon callback, so a duplicate terminal callback cannot start a
        // second package transfer.
        AtomicBoolean terminal = new AtomicBoolean();
        Binder iconResolver = callback("WearEngineProgressResolver", (code, data) -> {
            String raw = data.readString();
            // The string is read on the Binder thread, because the parcel is valid only during the
            // callback. The rest goes to the worker so that transactions stay serialized.
            worker.execute(() -> {
                if (epoch != generation || !journal.pending(id) || terminal.get()) return;
                // Progress (code 3) is logged as an event but does not end the icon stage.
                if (code == 3) {
                    journal.event("install.icon_progress", Journal.json(
                            "id", id, "stage", "send_icon"));
                    return;
                }
                if (!terminal.compareAndSet(false, true)) return;
                String stage = "send_icon";
                try {
                    JSONObject result = new JSONObject(raw == null ? "{}" : raw);
                    Object resultCode = result.opt("code");
                    // Anything other than callback code 1 with a numeric payload code of 200 stops
                    // here; for example, {"code":"200"} fails because the value is a string.
                    if (code != 1 || !(resultCode instanceof Number)
                            || ((Number) resultCode).doubleValue() != 200) {
                        throw new IOException("Icon callback did not confirm code 200; package was not sent");
                    }
                    journal.event("install.stage", Journal.json(
                            "id", id, "stage", "install_package",
                            "package", target,
                            "icon", "/user/jsapps/" + target + ".png",
                            "iconCode", 200));
                    // Replaces the icon resolver as the job's entry, so the 180 s timer now races
                    // the package transfer's resolver.
                    callbacks.put(id, installResolver);
                    stage = "install_package";
                    try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(
                            bundle, ParcelFileDescriptor.MODE_READ_ONLY)) {
                        // Rechecked just before sending, since a disconnect or timeout may have
                        // happened while the icon was in flight.
                        if (epoch != generation || !journal.pending(id)) return;
                        transact(modern() ? 16 : 15, request -> {
                            if (modern()) request.writeString(appId);
                            request.writeInt(1);
                            fd.writeToParcel(request, 0);
                            request.writeString("remote://mass/bridge_" + id + ".pkg");
                            request.writeStrongBinder(installResolver);
                        });
                    }
                } catch (Exception e) {
                    callbacks.remove(id);
                    journal.result(id, "failed", Journal.json(
                            "stage", stage, "error", e.toString()));
                    cleanupInstall(id);
                }
            });
        });
        // Registered before the icon is sent, so a fast callback finds the job. If the job has
        // ended or the connection has changed by now, the snapshot is dropped and nothing is sent.
        callbacks.put(id, iconResolver);
        if (epoch != generation || !journal.pending(id)) {
            cleanupInstall(id);
            return;
        }
        journal.event("install.stage", Journal.json(
                "id", id, "stage", "send_icon", "package", target,
                "icon", "/user/jsapps/" + target + ".png"));
        try (ParcelFileDescriptor iconFd = ParcelFileDescriptor.open(
                iconFile, ParcelFileDescriptor.MODE_READ_ONLY)) {
            transact(modern() ? 15 : 12, data -> {
                data.writeInt(1);
                iconFd.writeToParcel(data, 0);
                data.writeString(target + ".png");
                // The icon target is /user/jsapps/ plus the package name plus .png; for example,
                // package a.b gives /user/jsapps/a.b.png.
                data.writeString("/user/jsapps/" + target + ".png");
                data.writeString(appId);
                data.writeStrongBinder(iconResolver);
            });
        }
    }

    /**
     * Deletion runs on the worker, after any transfer already queued for the same job, and is
     * skipped once close() has shut the worker down. Only the directory's immediate files are
     * deleted, then the directory itself; failures are logged, not thrown.
     */
    private void cleanupInstall(String id) {
        if (worker.isShutdown()) return;
        worker.execute(() -> {
            File dir = installs.remove(id);
            if (dir == null) return;
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (!file.delete()) journal.event("install.cleanup_failed", id);
                }
            }
            if (!dir.delete()) journal.event("install.cleanup_failed", id);
        });
    }

    private void cleanupInstalls() {
        // Iterating the concurrent map's key set while the worker removes entries is allowed; each
        // id only queues a task.
        for (String id : installs.keySet()) cleanupInstall(id);
    }

    void disconnect() {
        // Runs on the main looper, the same thread connect uses, so the two never interleave.
        main.post(this::disconnectNow);
    }

    /**
     * Bumps generation first, so every callback, timer and queued job of the old connection
     * becomes a no-op. It then captures the old binder, token, appId and protocol, so the
     * unregister calls still reach the connection being dropped.
     */
    private void disconnectNow() {
        generation++;
        IBinder old = remote;
        String oldDescriptor = descriptor;
        String oldApp = appId;
        boolean wasModern = modern();
        // Unregistration calls are queued on the worker using the captured values. A failure in
        // one skips the rest and is only logged.
        if (old != null && !worker.isShutdown()) {
            worker.execute(() -> {
                try {
                    call(old, oldDescriptor, wasModern ? 12 : 9, data -> {
                        if (wasModern) {
                            data.writeString(context.getPackageName());
                            data.writeString(oldApp);
                        }
                    }, reply -> null);
                    call(old, oldDescriptor, wasModern ? 14 : 11, data -> {
                        if (wasModern) {
                            data.writeString(context.getPackageName());
                            data.writeString("wear-engine-" + context.getPackageName());
                        }
                    }, reply -> null);
                    call(old, oldDescriptor, wasModern ? 6 : 3, data -> {
                        if (wasModern) data.writeString(context.getPackageName());
                    }, reply -> null);
                } catch (Exception e) {
                    journal.event("disconnect.cleanup", e.getClass().getSimpleName());
                }
            });
        }
        remote = null;
        callbacks.clear();
        // Pending jobs fail now instead of waiting for their 180 s timers.
        journal.failPending("Bridge disconnected");
        cleanupInstalls();
        if (connection != null) {
            // unbindService throws IllegalArgumentException when the connection is not registered;
            // that case is ignored.
            try { context.unbindService(connection); } catch (IllegalArgumentException ignored) {}
            connection = null;
        }
        link = messages = rpc = heartbeat = auth = null;
        authorized = false;
        state = "disconnected";
    }

    /**
     * Once closing is set, connect throws. After disconnectNow, clearing the handler queue drops
     * pending timers, and the worker accepts no new tasks, though tasks already queued, such as
     * unregistration and cleanup, still run.
     */
    void close() {
        closing = true;
        disconnectNow();
        main.removeCallbacksAndMessages(null);
        worker.shutdown();
    }
}
