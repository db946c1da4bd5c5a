// Stand-in for the host platform: whether a stored bill links back to a bill.
package kd.bos.servicehelper.botp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.InMemoryStore;
import kd.bos.orm.query.QFilter;

public class BFTrackerServiceHelper {
    /**
     * entity is ignored: any stored bill linking to this id counts.
     */
    public static boolean isPush(String entity, Long id) {
        for (String target : InMemoryStore.entities()) {
            for (DynamicObject bill : InMemoryStore.bills(target)) {
                if (bill.getDynamicObjectCollection("billhead_lk").stream()
                        .anyMatch(link -> QFilter.same(link.get("billhead_lk_sbillid"), id))) {
                    return true;
                }
            }
        }
        return false;
    }
}
