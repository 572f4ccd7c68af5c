/*
 * Keeps an in-memory, sequence-numbered event log and a table of asynchronous jobs, all guarded by
 * the object's lock. Jobs start pending through newJob and are completed once, by result or
 * failPending. Each completion also appends an event carrying a snapshot of the job. Readers poll
 * for events after the last sequence they saw and fetch copies of single jobs.
 */
package com.cyvevel.rtos.bridge;

import android.util.Log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Bounded journal of events and operations. */
final class Journal {
    private final ArrayDeque<JSONObject> events = new ArrayDeque<>();
    private final LinkedHashMap<String, JSONObject> jobs = new LinkedHashMap<>();
    private long sequence;

    /**
     * Arguments alternate key and value, and keys are converted with toString.
     */
    static JSONObject json(Object... values) {
        var object = new JSONObject();
        try {
            for (int i = 0; i < values.length; i += 2) object.put(values[i].toString(), values[i + 1]);
        } catch (JSONException error) {
            throw new IllegalArgumentException(error);
        }
        return object;
    }

    synchronized void event(String type, Object data) {
        if (data instanceof JSONObject object) {
            try {
                // The string round trip takes a snapshot, so later changes to the passed object,
                // such as a job updated again, do not alter the stored event.
                data = new JSONObject(object.toString());
            } catch (JSONException ignored) {
            }
        }
        // sequence starts at 1 and only grows, even after old events are dropped.
        var event = json("seq", ++sequence, "time", System.currentTimeMillis(),
                "type", type, "data", data);
        events.addLast(event);
        while (events.size() > 1_000) events.removeFirst();
        Log.i("RtosBridge", type);
    }

    synchronized String newJob(String command) {
        long pending = jobs.values().stream()
                .filter(job -> "pending".equals(job.optString("state"))).count();
        // At most 8 jobs may be pending at once.
        if (pending >= 8) throw new IllegalStateException("Too many pending operations; wait or reconnect");
        var id = UUID.randomUUID().toString();
        jobs.put(id, json("id", id, "command", command, "state", "pending",
                "created", System.currentTimeMillis()));
        // Beyond 200 jobs the oldest finished ones are evicted in insertion order; pending jobs
        // are never evicted, and the loop stops if only pending jobs would remain.
        while (jobs.size() > 200) {
            var completed = jobs.entrySet().stream()
                    .filter(entry -> !"pending".equals(entry.getValue().optString("state")))
                    .map(Map.Entry::getKey)
                    .findFirst()
                    .orElse(null);
            if (completed == null) break;
            jobs.remove(completed);
        }
        return id;
    }

    synchronized boolean pending(String id) {
        return jobs.containsKey(id) && "pending".equals(jobs.get(id).optString("state"));
    }

    synchronized void result(String id, String state, Object result) {
        // A job completes only once; results for unknown or finished ids are ignored.
        if (!pending(id)) return;
        var job = jobs.get(id);
        try {
            job.put("state", state);
            job.put("result", result);
        } catch (JSONException error) {
            throw new IllegalArgumentException(error);
        }
        event("job." + state, job);
    }

    synchronized void failPending(String reason) {
        // The loop runs over a copied list of ids, and result skips non-pending ones, so only
        // pending jobs become failed.
        for (var id : new ArrayList<>(jobs.keySet())) result(id, "failed", reason);
    }

    synchronized JSONObject job(String id) {
        var job = jobs.get(id);
        if (job == null) return null;
        try {
            // Returns a copy, so callers cannot change the stored job.
            return new JSONObject(job.toString());
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    synchronized JSONArray events(long after) {
        var array = new JSONArray();
        // Callers pass the last seq they saw, or 0 for every event still kept.
        for (var event : events) if (event.optLong("seq") > after) array.put(event);
        return array;
    }
}
