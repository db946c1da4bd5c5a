// Stand-in for the host platform: the result of a push, with its new, unsaved target bills.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public class ConvertOperationResult {
    private final List<SourceBillReport> billReports = new ArrayList<>();
    private final List<DynamicObject> targets = new ArrayList<>();
    private String message = "";

    public boolean isSuccess() {
        return message.isEmpty() && billReports.stream().allMatch(SourceBillReport::isSuccess);
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<SourceBillReport> getBillReports() {
        return billReports;
    }

    public List<DynamicObject> getTargets() {
        return targets;
    }

    public List<DynamicObject> loadTargetDataObjects(BiConsumer<Object[], MainEntityType> refLoader, MainEntityType type) {
        refLoader.accept(targets.toArray(), type);
        return targets;
    }
}
