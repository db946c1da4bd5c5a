// Stand-in for the host platform: bill numbers from the code rules stored as bos_coderule bills;
// with no rule set up for an entity there is none, and the callers number bills themselves.
package kd.bos.servicehelper.coderule;

import java.util.ArrayList;
import java.util.List;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.InMemoryStore;
import kd.bos.orm.query.QFilter;

public class CodeRuleServiceHelper {
    /**
     * obj and orgId are ignored; the first rule for the entity is always taken.
     */
    public static CodeRuleInfo getCodeRule(String entity, DynamicObject obj, String orgId) {
        List<DynamicObject> rules = InMemoryStore.find("bos_coderule", new QFilter[]{new QFilter("bizobject", "=", entity)});
        return rules.isEmpty() ? null : new CodeRuleInfo(rules.get(0));
    }

    /** The next numbers of the entity's rule: its prefix and a running number. */
    public static synchronized List<String> getNumbers(String entity, List<DynamicObject> objs) {
        DynamicObject rule = getCodeRule(entity, null, null).getRule();
        List<String> numbers = new ArrayList<>(objs.size());
        for (int i = 0; i < objs.size(); i++) {
            int next = rule.getInt("serial") + 1;
            rule.set("serial", next);
            numbers.add(rule.getString("prefix") + String.format("%06d", next));
        }
        return numbers;
    }
}
