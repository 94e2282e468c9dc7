// Stands in for the IoT cloud's data: each user's entities, their sync info and the MQTT events of their changes.
package standin;

import static standin.StandInCloud.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import standin.StandInCloud.Fail;
import standin.StandInCloud.Req;

/**
 * Entities are JSON objects kept per user and kind, keyed by uuid; paths and rules: see {@link StandInCloud}.
 */
final class CloudStore {
    /** A kind of entity: its SyncInfo entity code (0 = not synced) and its created/updated/deleted event names. */
    private record Kind(int code, String created, String updated, String deleted) {
    }

    private static final Map<String, Kind> KINDS = Map.ofEntries(
            Map.entry("device", new Kind(1, "EDC", "EDU", "EDD")),
            Map.entry("group", new Kind(2, "EGC", "EGU", "EGD")),
            Map.entry("location", new Kind(3, "ELC", "ELU", "ELD")),
            Map.entry("schedule", new Kind(5, "ESCC", "ESCU", "ESCD")),
            Map.entry("irremote", new Kind(8, "EIRC", "EIRU", "EIRD")),
            Map.entry("groupmember", new Kind(9, "EMGU", "EMGU", "EMGD")),
            Map.entry("smart", new Kind(11, "ESMC", "ESMU", "ESMD")),
            Map.entry("smarttrigger", new Kind(12, "ESTEC", "ESTEU", "ESTED")),
            Map.entry("smartcmd", new Kind(13, "ESMCC", "ESMCU", "ESMCD")),
            Map.entry("linking", new Kind(20, "ELIEC", "ELIEU", "ELIED")),
            Map.entry("share", new Kind(0, null, null, null)),
            Map.entry("irdata", new Kind(0, null, null, null)));

    /** Deleting an entity of kind [0] deletes the entities of kind [1] whose field [2] holds its uuid. */
    private static final String[][] CASCADE = {
            {"smart", "smartcmd", "smartId"}, {"smart", "smarttrigger", "smartId"}, {"smart", "schedule", "ownerId"},
            {"device", "groupmember", "deviceId"}, {"device", "smartcmd", "targetId"}, {"device", "smarttrigger", "devId"},
            {"device", "schedule", "ownerId"}, {"device", "irremote", "uuid"}, {"irremote", "irdata", "uuid"},
            {"group", "groupmember", "groupId"}, {"location", "device", "locationId"}, {"location", "group", "locationId"},
            {"location", "smart", "locId"}};

    /** Fields the cloud sets and updates leave alone. */
    private static final Set<String> FIXED = Set.of("uuid", "createdAt", "updatedAt", "userId", "eid", "elementId", "smid");

    private final StandInCloud cloud;
    private final Map<String, Map<String, LinkedHashMap<String, JsonObject>>> data = new HashMap<>();
    private final Map<String, LinkedHashMap<String, JsonObject>> syncs = new HashMap<>();
    private final Map<String, Integer> counters = new HashMap<>();
    int syncReads;
    private final LinkedHashMap<String, JsonObject> irLibrary = new LinkedHashMap<>();
    private final Map<String, JsonObject> irLibraryCodes = new HashMap<>();
    private final LinkedHashMap<String, JsonObject> productModels = new LinkedHashMap<>();
    String productVersion = String.valueOf(System.currentTimeMillis());

    CloudStore(StandInCloud cloud) {
        this.cloud = cloud;
    }

    LinkedHashMap<String, JsonObject> table(String userId, String kind) {
        if (!KINDS.containsKey(kind))
            throw new Fail(404, "no entity kind " + kind);
        return data.computeIfAbsent(userId, u -> new HashMap<>()).computeIfAbsent(kind, k -> new LinkedHashMap<>());
    }

    JsonArray list(String userId, String kind) {
        JsonArray a = new JsonArray();
        table(userId, kind).values().forEach(a::add);
        return a;
    }

    private JsonArray filter(String userId, String kind, String field, String value) {
        JsonArray a = new JsonArray();
        table(userId, kind).values().stream().filter(e -> value.equals(str(e, field))).forEach(a::add);
        return a;
    }

    private JsonObject require(String userId, String kind, String uuid) {
        JsonObject e = uuid != null ? table(userId, kind).get(uuid) : null;
        if (e == null)
            throw new Fail(404, "no " + kind + " " + uuid);
        return e;
    }

    JsonObject add(String userId, String kind, JsonObject json, String fromId) {
        JsonObject e = json.deepCopy();
        String uuid = str(e, "uuid");
        if (uuid == null || uuid.isEmpty())
            e.addProperty("uuid", uuid = StandInCloud.newId());
        String now = StandInCloud.now();
        e.addProperty("createdAt", now);
        e.addProperty("updatedAt", now);
        switch (kind) {
            case "device":
                e.addProperty("userId", userId);
                assign(userId, e, kind, "eid", 1);
                if (!e.has("extraInfo"))
                    e.add("extraInfo", new JsonObject());
                break;
            case "group":
                assign(userId, e, kind, "elementId", 0xC001);
                break;
            case "smart":
                assign(userId, e, kind, "smid", 1);
                break;
            case "location":
                JsonObject extra = e.has("extraInfo") && e.get("extraInfo").isJsonObject() ? e.getAsJsonObject("extraInfo") : new JsonObject();
                if (!extra.has("bleMesh")) {
                    JsonObject mesh = new JsonObject();
                    mesh.addProperty("uuid", StandInCloud.hex(16));
                    mesh.add("networkKeys", one(StandInCloud.hex(16)));
                    mesh.add("appKeys", one(StandInCloud.hex(16)));
                    extra.add("bleMesh", mesh);
                }
                e.add("extraInfo", extra);
                break;
            case "schedule":
                JsonObject owner = table(userId, "smart").getOrDefault(str(e, "ownerId"), table(userId, "device").get(str(e, "ownerId")));
                if (owner != null)
                    e.addProperty("locationId", str(owner, owner.has("locId") ? "locId" : "locationId"));
                break;
        }
        table(userId, kind).put(uuid, e);
        changed(userId, kind, e, KINDS.get(kind).created(), fromId);
        return e;
    }

    JsonObject update(String userId, String kind, String uuid, JsonObject patch, String fromId) {
        JsonObject e = require(userId, kind, uuid);
        merge(e, patch, true);
        e.addProperty("updatedAt", StandInCloud.now());
        changed(userId, kind, e, KINDS.get(kind).updated(), fromId);
        return e;
    }

    JsonObject delete(String userId, String kind, String uuid, String fromId) {
        JsonObject e = uuid != null ? table(userId, kind).remove(uuid) : null;
        if (e == null)
            throw new Fail(kind.equals("device") ? 400 : 404, "no " + kind + " " + uuid);
        Kind k = KINDS.get(kind);
        sync(userId, k, uuid, null);
        if (k.deleted() != null)
            cloud.publishEvent(userId, k.deleted(), uuid, fromId);
        for (String[] c : CASCADE)
            if (c[0].equals(kind))
                for (JsonObject child : new ArrayList<>(table(userId, c[1]).values()))
                    if (uuid.equals(str(child, c[2])))
                        delete(userId, c[1], str(child, "uuid"), fromId);
        return e;
    }

    private void changed(String userId, String kind, JsonObject e, String event, String fromId) {
        sync(userId, KINDS.get(kind), str(e, "uuid"), str(e, "updatedAt"));
        if (event != null)
            cloud.publishEvent(userId, event, str(e, "uuid"), fromId);
    }

    private void sync(String userId, Kind k, String uuid, String updatedAt) {
        if (k.code() == 0)
            return;
        JsonObject s = new JsonObject();
        s.addProperty("entityId", uuid);
        s.addProperty("entity", k.code());
        if (updatedAt != null)
            s.addProperty("updatedAt", updatedAt);
        s.addProperty("timeSync", System.currentTimeMillis());
        syncs.computeIfAbsent(userId, u -> new LinkedHashMap<>()).put(k.code() + ":" + uuid, s);
    }

    /** Keeps a positive unused value the client sent, else gives the next one (never reused) from start. */
    private void assign(String userId, JsonObject e, String kind, String field, int start) {
        String key = userId + "/" + kind + "/" + field;
        int next = counters.getOrDefault(key, start);
        int v = e.has(field) ? e.get(field).getAsInt() : 0;
        final int sent = v;
        if (v <= 0 || table(userId, kind).values().stream().anyMatch(o -> o.has(field) && o.get(field).getAsInt() == sent))
            v = next;
        e.addProperty(field, v);
        counters.put(key, Math.max(next, v + 1));
    }

    /** Field by field; null, 0 and false are Gson's defaults for unset fields and are skipped. */
    private static void merge(JsonObject into, JsonObject patch, boolean top) {
        for (Map.Entry<String, JsonElement> f : patch.entrySet()) {
            JsonElement v = f.getValue();
            if (v.isJsonNull() || top && FIXED.contains(f.getKey()))
                continue;
            if (v.isJsonPrimitive()) {
                JsonPrimitive p = v.getAsJsonPrimitive();
                if (p.isBoolean() && !p.getAsBoolean() || p.isNumber() && p.getAsDouble() == 0)
                    continue;
            }
            JsonElement old = into.get(f.getKey());
            if (v.isJsonObject() && old != null && old.isJsonObject())
                merge(old.getAsJsonObject(), v.getAsJsonObject(), false);
            else
                into.add(f.getKey(), v.deepCopy());
        }
    }

    private static JsonArray one(String s) {
        JsonArray a = new JsonArray();
        a.add(s);
        return a;
    }

    private static JsonObject success(boolean b) {
        JsonObject o = new JsonObject();
        o.addProperty("success", b);
        return o;
    }

    String seedIrRemote(int mfr, int type, int rid, Map<Integer, String> codes) {
        String uuid = StandInCloud.newId();
        JsonObject remote = new JsonObject();
        JsonObject data = new JsonObject();
        StringBuilder ircs = new StringBuilder();
        codes.forEach((key, ird) -> {
            ircs.append(String.format("%04x", key & 0xFFFF));
            data.add(String.valueOf(key), irData(uuid, key, ird, null));
        });
        remote.addProperty("uuid", uuid);
        remote.addProperty("rid", rid);
        remote.addProperty("mfr", mfr);
        remote.addProperty("type", type);
        remote.addProperty("ircs", ircs.toString());
        irLibrary.put(uuid, remote);
        irLibraryCodes.put(uuid, data);
        return uuid;
    }

    private static JsonObject irData(String uuid, int key, String ird, String userId) {
        JsonObject d = new JsonObject();
        d.addProperty("uuid", uuid);
        d.addProperty("key", key);
        d.addProperty("ird", ird);
        if (userId != null)
            d.addProperty("userId", userId);
        return d;
    }

    void seedProductModel(JsonObject model) {
        productModels.put(str(model, "modelId"), model);
        productVersion = String.valueOf(System.currentTimeMillis());
    }

    /** The entity paths (relative to /api/v1/, without query) for a signed-in user. */
    Object handle(String userId, String p, Req r) {
        String[] s = p.split("/");
        String from = r.fromId();
        switch (p) {
            case "sync/get": {
                syncReads++;
                JsonArray a = new JsonArray();
                syncs.getOrDefault(userId, new LinkedHashMap<>()).values().forEach(a::add);
                return a;
            }
            case "sync/check": {
                JsonArray a = new JsonArray();
                LinkedHashMap<String, JsonObject> rows = syncs.getOrDefault(userId, new LinkedHashMap<>());
                for (JsonElement el : r.json().getAsJsonArray()) {
                    JsonObject sent = el.getAsJsonObject();
                    JsonObject row = rows.get(sent.get("entity").getAsInt() + ":" + str(sent, "entityId"));
                    if (row != null && (!row.has("updatedAt") || !Objects.equals(str(row, "updatedAt"), str(sent, "updatedAt"))))
                        a.add(row);
                }
                return a;
            }
            case "device/add": {
                JsonArray a = new JsonArray();
                for (JsonElement d : r.json().getAsJsonArray())
                    a.add(add(userId, "device", d.getAsJsonObject(), from));
                return a;
            }
            case "device/addir": {
                JsonObject b = r.obj();
                JsonObject d = add(userId, "device", b.getAsJsonObject("device"), from);
                String uuid = str(d, "uuid");
                JsonObject remote = new JsonObject();
                JsonObject codes = new JsonObject();
                StringBuilder ircs = new StringBuilder();
                if (b.has("elements"))
                    for (JsonElement el : b.getAsJsonArray("elements")) {
                        JsonObject c = el.getAsJsonObject();
                        int key = c.get("key").getAsInt();
                        ircs.append(String.format("%04x", key & 0xFFFF));
                        codes.add(String.valueOf(key), irData(uuid, key, str(c, "ird"), userId));
                    }
                remote.addProperty("uuid", uuid);
                remote.addProperty("userId", userId);
                if (str(d, "nwkAddr") != null)
                    remote.addProperty("rid", Integer.parseInt(str(d, "nwkAddr"), 16));
                remote.addProperty("ircs", ircs.toString());
                add(userId, "irremote", remote, from);
                JsonObject data = new JsonObject();
                data.addProperty("uuid", uuid);
                data.add("codes", codes);
                add(userId, "irdata", data, from);
                return d;
            }
            case "device/add3rd": {
                JsonObject b = r.obj();
                JsonObject d = b.has("device") ? b.getAsJsonObject("device") : new JsonObject();
                JsonObject extra = d.has("extraInfo") ? d.getAsJsonObject("extraInfo") : new JsonObject();
                extra.addProperty("seriesNo", str(b, "deviceSerial"));
                d.add("extraInfo", extra);
                return add(userId, "device", d, from);
            }
            case "device/removeelement":
            case "device/updateelement": {
                JsonObject b = r.obj();
                JsonObject d = require(userId, "device", str(b, "uuid"));
                int elm = b.get("element").getAsInt();
                JsonArray ids = new JsonArray();
                if (d.has("elementIds"))
                    d.getAsJsonArray("elementIds").forEach(i -> {
                        if (i.getAsInt() != elm)
                            ids.add(i);
                    });
                JsonObject infos = d.has("elementInfos") ? d.getAsJsonObject("elementInfos") : new JsonObject();
                infos.remove(String.valueOf(elm));
                if (p.equals("device/updateelement")) {
                    ids.add(elm);
                    infos.add(String.valueOf(elm), b.get("elementInfo"));
                }
                d.add("elementIds", ids);
                d.add("elementInfos", infos);
                return update(userId, "device", str(d, "uuid"), new JsonObject(), from);
            }
            case "groupmember/update": {
                JsonObject b = r.obj();
                String uuid = str(b, "uuid");
                if (uuid == null)
                    uuid = table(userId, "groupmember").values().stream().filter(m -> Objects.equals(str(m, "groupId"), str(b, "groupId"))
                            && Objects.equals(str(m, "deviceId"), str(b, "deviceId"))).map(m -> str(m, "uuid")).findFirst().orElse(null);
                return uuid != null && table(userId, "groupmember").containsKey(uuid) ? update(userId, "groupmember", uuid, b, from)
                        : add(userId, "groupmember", b, from);
            }
            case "linking/add": {
                JsonObject b = r.obj();
                if (str(b, "authCode") == null)
                    throw new Fail(400, "authCode missing");
                JsonObject patch = new JsonObject();
                patch.add("service", b.get("service"));
                JsonObject info = new JsonObject();
                info.addProperty("accessToken", StandInCloud.hex(16));
                patch.add("linkingInfo", info);
                String linkId = r.query.get("linkId");
                if (linkId != null && table(userId, "linking").containsKey(linkId))
                    return update(userId, "linking", linkId, patch, from);
                patch.add("extraInfo", new JsonObject());
                return add(userId, "linking", patch, from);
            }
            case "linking/spotify/sync": {
                JsonObject b = r.obj();
                String linkingId = str(b, "linkingId");
                if (linkingId == null || !table(userId, "linking").containsKey(linkingId))
                    return success(false);
                JsonObject extra = new JsonObject();
                extra.add("credentials", b.get("credentials"));
                JsonObject patch = new JsonObject();
                patch.add("extraInfo", extra);
                update(userId, "linking", linkingId, patch, from);
                String deviceId = str(b, "deviceId");
                if (deviceId != null && table(userId, "device").containsKey(deviceId)) {
                    JsonObject dextra = new JsonObject();
                    dextra.addProperty("linkingSpotifyId", linkingId);
                    JsonObject dpatch = new JsonObject();
                    dpatch.add("extraInfo", dextra);
                    update(userId, "device", deviceId, dpatch, from);
                }
                return success(true);
            }
            case "share/add":
                require(userId, "device", str(r.obj(), "deviceId"));
                return add(userId, "share", r.obj(), from);
            case "share/delete": {
                JsonObject b = r.obj();
                if (b.has("uuid")) {
                    delete(userId, "share", str(b, "uuid"), from);
                    return new JsonObject();
                }
                JsonArray shares = filter(userId, "share", "shareId", String.valueOf(str(b, "shareId")));
                if (shares.isEmpty())
                    throw new Fail(404, "no share with " + str(b, "shareId"));
                shares.forEach(e -> delete(userId, "share", str(e.getAsJsonObject(), "uuid"), from));
                return new JsonObject();
            }
            case "productmodel/get": {
                boolean beta = Boolean.parseBoolean(r.query.get("beta"));
                JsonArray a = new JsonArray();
                productModels.values().stream().filter(m -> beta || !"beta".equals(str(m, "releaseStatus"))).forEach(a::add);
                return a;
            }
        }
        if (s.length < 2)
            throw new Fail(404, "no such path " + p);
        String arg = s.length > 2 ? s[2] : null;
        switch (s[0] + "/" + s[1]) {
            case "location/meshaddr": {
                require(userId, "location", arg);
                int next = counters.getOrDefault(arg + "/meshAddr", 1);
                for (JsonElement el : filter(userId, "device", "locationId", arg)) {
                    JsonObject d = el.getAsJsonObject();
                    if (d.has("srcAddr"))
                        next = Math.max(next, d.get("srcAddr").getAsInt() + 1);
                    if (d.has("elementIds"))
                        for (JsonElement i : d.getAsJsonArray("elementIds"))
                            next = Math.max(next, i.getAsInt() + 1);
                }
                counters.put(arg + "/meshAddr", next + 1);
                JsonObject o = new JsonObject();
                o.addProperty("meshAddr", next);
                return o;
            }
            case "smart/group":
                return filter(userId, "smart", "ownerId", arg);
            case "smarttrigger/device":
                return filter(userId, "smarttrigger", "devId", arg);
            case "linking/refreshtoken": {
                require(userId, "linking", arg);
                JsonObject info = new JsonObject();
                info.addProperty("accessToken", StandInCloud.hex(16));
                JsonObject patch = new JsonObject();
                patch.add("linkingInfo", info);
                return update(userId, "linking", arg, patch, from).get("linkingInfo");
            }
            case "irremote/get":
                if (arg == null)
                    break;
                require(userId, "irremote", arg);
                JsonObject data = table(userId, "irdata").get(arg);
                return data != null ? data.get("codes") : new JsonObject();
            case "irremote/getdefault":
            case "irremote/getinfo": {
                JsonObject o = new JsonObject();
                for (JsonObject remote : irLibrary.values())
                    if (remote.get("mfr").getAsInt() == Integer.parseInt(arg) && remote.get("type").getAsInt() == Integer.parseInt(s[3])
                            && (s.length < 5 || remote.get("rid").getAsInt() == Integer.parseInt(s[4]))) {
                        if (s[1].equals("getinfo"))
                            o.add(remote.get("rid").getAsString(), remote);
                        else
                            return irLibraryCodes.get(str(remote, "uuid"));
                    }
                if (s[1].equals("getdefault"))
                    throw new Fail(404, "no IR remote " + p);
                return o;
            }
        }
        String kind = s[0];
        if (!KINDS.containsKey(kind) || kind.equals("irdata") || s.length > 3)
            throw new Fail(404, "no such path " + p);
        switch (s[1]) {
            case "add":
                return add(userId, kind, r.obj(), from);
            case "update":
                return update(userId, kind, str(r.obj(), "uuid"), r.obj(), from);
            case "delete":
                delete(userId, kind, str(r.obj(), "uuid"), from);
                return new JsonObject();
            case "get":
                return arg == null ? list(userId, kind) : require(userId, kind, arg);
        }
        throw new Fail(404, "no such path " + p);
    }
}
