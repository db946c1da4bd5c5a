// Replacement for the other module of this program (kd.bd.mpdm): the counterpart entity of an order or a process plan.
package kd.bd.mpdm.common.mftorder.entity;

/**
 * 工单与工序计划的对应实体
 */
public class OrderManuftechTypeInfo {

    private final String entityName;

    public OrderManuftechTypeInfo(String entityName) {
        this.entityName = entityName;
    }

    /**
     * 对应实体：工单给出工序计划，工序计划给出工单
     * @return 对应实体编码
     */
    public String getTarname() {
        switch (entityName) {
            case "pom_mftorder":
                return "sfc_manftech";
            case "pom_mroorder":
            case "pom_mrosupportcrad":
            case "pom_mrosupplementarywork":
            case "pom_mropartcard":
            case "pom_mronrc":
                return "sfc_mromanuftech";
            case "sfc_manftech":
                return "pom_mftorder";
            case "sfc_mromanuftech":
                return "pom_mroorder";
            default:
                return null;
        }
    }
}
