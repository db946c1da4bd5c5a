// Stand-in for the host platform: entity types built from the app's metadata file
// (src/main/resources/entitymeta.json), which names each entity's entries and its decimal,
// integer, long and boolean properties.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static JSONObject metadata;

    public static MainEntityType getDataEntityType(String name) {
        return TYPES.computeIfAbsent(name, n -> {
            MainEntityType type = new MainEntityType(n);
            JSONObject meta = metadata().getJSONObject(n);
            if (meta != null) {
                declare(type, meta);
            }
            return type;
        });
    }

    private static void declare(DynamicObjectType type, JSONObject meta) {
        for (String kind : new String[]{"decimal", "int", "long", "boolean"}) {
            String names = meta.getString(kind);
            if (names != null) {
                for (String name : names.split(",")) {
                    type.declare(kind, name.trim());
                }
            }
        }
        JSONObject entries = meta.getJSONObject("entries");
        if (entries != null) {
            for (String entry : entries.keySet()) {
                type.declare("entry", entry);
                declare(type.getEntryType(entry), entries.getJSONObject(entry));
            }
        }
    }

    private static synchronized JSONObject metadata() {
        if (metadata == null) {
            try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/entitymeta.json")) {
                metadata = in == null ? new JSONObject() : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return metadata;
    }
}
