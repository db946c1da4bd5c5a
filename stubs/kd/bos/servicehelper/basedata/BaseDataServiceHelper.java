// Stand-in for the host platform: unit conversions, from the bd_measureunitconv base data in the
// store (material, srcunit, desunit, numerator, denominator; srcqty x numerator / denominator
// gives desqty). A conversion with no material holds for every material.
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.InMemoryStore;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    public static DynamicObject getMUConv(Long materialId, Long srcUnitId, Long desUnitId) {
        for (boolean reverse : new boolean[]{false, true}) {
            for (DynamicObject conv : InMemoryStore.find("bd_measureunitconv", new QFilter[]{
                    new QFilter("srcunit", "=", reverse ? desUnitId : srcUnitId),
                    new QFilter("desunit", "=", reverse ? srcUnitId : desUnitId)})) {
                Object material = conv.get("material");
                if (material == null || QFilter.same(material, materialId)) {
                    DynamicObject result = new DynamicObject(EntityMetadataCache.getDataEntityType("bd_measureunitconv"));
                    result.set("numerator", conv.getInt(reverse ? "denominator" : "numerator"));
                    result.set("denominator", conv.getInt(reverse ? "numerator" : "denominator"));
                    return result;
                }
            }
        }
        return null;
    }
}
