// Stand-in for the host platform: the bill-conversion (push) engine, driven by the app's
// conversion rules, one data file a rule under src/main/resources/botp/<rule id>.json. A rule
// names the source entity and the entry its rows are selected from (sourceEntry), the target
// entity, whether each selected row makes its own target bill (perRow), the header fields to map
// (head) and the target entries built from source entries (entries, each with its own fields and
// sub-entries). Same-named plain fields are copied; a mapping reads "$bill", "$row" or "$sub"
// (the source object itself, as a reference) or a path under one of them ("$row.qty"), or looks
// up a stored object whose path equals such a value (lookup, where, equals, select, reference).
// Targets get ids, and link rows: billhead_lk on the bill, <entry>_lk on each row.
package kd.bos.servicehelper.botp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.InMemoryStore;
import kd.bos.orm.query.QFilter;

/**
 * push groups the selected rows by bill pk, then picks the rule: the one with the given id, else
 * any resource file whose source and target match. For each bill it copies the stored bill and
 * keeps the selected rows of sourceEntry, or all of them when the bill was picked without rows. A
 * bill missing from the store, or one whose selected rows are not all found, gets a report with a
 * message and no target. Every other bill gets a report with no message and one target, or one
 * target per row with perRow. target maps the head, then each entry and sub-entry row in order,
 * numbering seq from 1 and linking each row back to its source before ids are assigned.
 */
public class ConvertServiceHelper {
    private static final Set<String> NOT_COPIED = Set.of("id", "seq", "billno", "billstatus");

    public static ConvertOperationResult push(PushArgs args) {
        ConvertOperationResult result = new ConvertOperationResult();
        Map<Object, Set<Object>> selection = new LinkedHashMap<>();
        for (ListSelectedRow row : args.getSelectedRows()) {
            Set<Object> rows = selection.computeIfAbsent(InMemoryStore.key(row.getPrimaryKeyValue()), k -> new LinkedHashSet<>());
            if (row.getEntryPrimaryKeyValue() != null) {
                rows.add(InMemoryStore.key(row.getEntryPrimaryKeyValue()));
            }
        }
        JSONObject rule = rule(args);
        if (rule == null) {
            result.setMessage("无匹配规则");
            selection.keySet().forEach(pk -> result.getBillReports().add(new SourceBillReport("无匹配规则")));
            return result;
        }
        String sourceEntry = rule.getString("sourceEntry");
        for (Map.Entry<Object, Set<Object>> selected : selection.entrySet()) {
            DynamicObject bill = InMemoryStore.copy(InMemoryStore.get(rule.getString("source"), selected.getKey()));
            if (bill == null) {
                result.getBillReports().add(new SourceBillReport(String.format("源单（%s）不存在。", selected.getKey())));
                continue;
            }
            List<DynamicObject> rows = new ArrayList<>();
            if (sourceEntry != null) {
                for (DynamicObject row : bill.getDynamicObjectCollection(sourceEntry)) {
                    if (selected.getValue().isEmpty() || selected.getValue().contains(InMemoryStore.key(row.getPkValue()))) {
                        rows.add(row);
                    }
                }
                if (rows.size() < selected.getValue().size()) {
                    result.getBillReports().add(new SourceBillReport(String.format("源单（%s）的分录行不存在。", bill.getString("billno"))));
                    continue;
                }
            }
            result.getBillReports().add(new SourceBillReport(null));
            if (rule.getBooleanValue("perRow")) {
                rows.forEach(row -> result.getTargets().add(target(rule, bill, List.of(row))));
            } else {
                result.getTargets().add(target(rule, bill, rows));
            }
        }
        return result;
    }

    private static DynamicObject target(JSONObject rule, DynamicObject bill, List<DynamicObject> rows) {
        DynamicObject target = new DynamicObject(EntityMetadataCache.getDataEntityType(rule.getString("target")));
        DynamicObject row = rows.isEmpty() ? null : rows.get(0);
        map(bill, target, rule.getJSONObject("head"), bill, row, null);
        String source = rule.getString("source");
        link(target, "billhead", source, rule.getString("sourceEntry"), bill,
                rule.getBooleanValue("perRow") ? row : bill);
        JSONArray entries = rule.getJSONArray("entries");
        for (int i = 0; entries != null && i < entries.size(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            String from = entry.getString("source");
            List<DynamicObject> sourceRows = from.equals(rule.getString("sourceEntry")) ? rows : bill.getDynamicObjectCollection(from);
            DynamicObjectCollection targetRows = target.getDynamicObjectCollection(entry.getString("target"));
            for (DynamicObject sourceRow : sourceRows) {
                DynamicObject targetRow = targetRows.addNew();
                targetRow.set("seq", targetRows.size());
                map(sourceRow, targetRow, entry.getJSONObject("fields"), bill, sourceRow, null);
                link(targetRow, entry.getString("target"), source, from, bill, sourceRow);
                JSONArray subs = entry.getJSONArray("sub");
                for (int j = 0; subs != null && j < subs.size(); j++) {
                    JSONObject sub = subs.getJSONObject(j);
                    DynamicObjectCollection targetSubs = targetRow.getDynamicObjectCollection(sub.getString("target"));
                    for (DynamicObject sourceSub : sourceRow.getDynamicObjectCollection(sub.getString("source"))) {
                        DynamicObject targetSub = targetSubs.addNew();
                        targetSub.set("seq", targetSubs.size());
                        map(sourceSub, targetSub, sub.getJSONObject("fields"), bill, sourceRow, sourceSub);
                    }
                }
            }
        }
        InMemoryStore.assignIds(target);
        return target;
    }

    /** Copies the same-named plain fields of from, then the rule's mapped fields. */
    private static void map(DynamicObject from, DynamicObject to, JSONObject fields, DynamicObject bill, DynamicObject row, DynamicObject sub) {
        from.getValues().forEach((name, value) -> {
            if (!NOT_COPIED.contains(name) && !name.endsWith("_lk") && !(value instanceof DynamicObjectCollection)) {
                to.set(name, value);
            }
        });
        if (fields != null) {
            for (String name : fields.keySet()) {
                JSONObject lookup = fields.get(name) instanceof JSONObject ? fields.getJSONObject(name) : null;
                Object value = read(lookup == null ? fields.getString(name) : lookup.getString("equals"), bill, row, sub);
                if (lookup != null) {
                    value = lookup(lookup, value);
                }
                to.set(name, value);
            }
        }
    }

    private static Object read(String expression, DynamicObject bill, DynamicObject row, DynamicObject sub) {
        String[] path = expression.split("\\.");
        Object value = "$bill".equals(path[0]) ? bill : "$row".equals(path[0]) ? row : sub;
        for (int i = 1; i < path.length && value instanceof DynamicObject; i++) {
            value = "id".equals(path[i]) ? ((DynamicObject) value).getPkValue() : ((DynamicObject) value).get(path[i]);
        }
        return value;
    }

    /** The id at "select" of the stored lookup entity whose "where" path equals the value; the object itself with "reference". */
    private static Object lookup(JSONObject lookup, Object value) {
        String entity = lookup.getString("lookup");
        Map<String, String> columns = Map.of("found", lookup.getString("select"));
        List<Map<String, Object>> found = InMemoryStore.query(entity, columns,
                new QFilter[]{new QFilter(lookup.getString("where"), "=", value)});
        Object id = found.isEmpty() ? null : found.get(0).get("found");
        return id != null && lookup.getBooleanValue("reference") ? InMemoryStore.copy(InMemoryStore.findRow(entity, id)) : id;
    }

    private static void link(DynamicObject target, String entry, String source, String sourceEntry, DynamicObject bill, DynamicObject sourceObj) {
        DynamicObject link = target.getDynamicObjectCollection(entry + "_lk").addNew();
        link.set(entry + "_lk_stableid", ConvertMetaServiceHelper.loadTableDefine(source, sourceEntry).getTableId());
        link.set(entry + "_lk_sbillid", bill.getPkValue());
        link.set(entry + "_lk_sid", sourceObj.getPkValue());
    }

    /** The rule of the given id; with no id, the rule whose source and target entities match. */
    private static JSONObject rule(PushArgs args) {
        if (args.getRuleId() != null) {
            return read(ConvertServiceHelper.class.getResource("/botp/" + args.getRuleId() + ".json"));
        }
        URL dir = ConvertServiceHelper.class.getResource("/botp");
        File[] files;
        try {
            files = dir == null ? new File[0] : new File(dir.toURI()).listFiles();
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        for (File file : files) {
            try {
                JSONObject rule = read(file.toURI().toURL());
                if (rule.getString("source").equals(args.getSourceEntityNumber()) && rule.getString("target").equals(args.getTargetEntityNumber())) {
                    return rule;
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return null;
    }

    private static JSONObject read(URL url) {
        if (url == null) {
            return null;
        }
        try (InputStream in = url.openStream()) {
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
