// Stand-in for the host platform: a bill-number rule, kept as a bos_coderule bill in the store
// (bizobject: the entity it numbers; prefix).
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleInfo {
    private final DynamicObject rule;

    public CodeRuleInfo(DynamicObject rule) {
        this.rule = rule;
    }

    public DynamicObject getRule() {
        return rule;
    }
}
