// Stand-in for the host platform: a short example that plays the host. It stores a few bills of
// its own through the stand-in's save helper and calls the repair-hour service on them as the
// host would. Hours may be given as arguments: the two report rows' consumed hours.
package kd.bos.example;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.sfc.mservice.MroReportProjectHourCountServiceImpl;

public class HostExample {
    private static final long PROJECT = 500L;
    private static final long NRC_TYPE = 1549847746037460992L;

    public static void main(String[] args) {
        String first = args.length > 0 ? args[0] : "2.5";
        String second = args.length > 1 ? args[1] : "1.5";
        DynamicObject skilled = bill("mpdm_professiona", 301L);
        skilled.set("isskill", true);
        DynamicObject type = bill("pom_mroordertype", NRC_TYPE);
        DynamicObject order = bill("pom_mroorder", 1001L);
        order.set("mroordertypeid", type);
        DynamicObject routineOrder = bill("pom_mroorder", 1002L);
        routineOrder.set("mroordertypeid", bill("pom_mroordertype", 2L));

        DynamicObject report = bill("sfc_processreportbill", 2001L);
        report.set("billstatus", "C");
        report.set("srctype", "sfc_manftech");
        DynamicObject sum = report.getDynamicObjectCollection("sumentry").addNew();
        sum.set("project", bill("bd_project", PROJECT));
        sum.set("manufactureid", order);
        for (String hours : new String[]{first, second}) {
            DynamicObject child = sum.getDynamicObjectCollection("childreportentity").addNew();
            child.set("actconsumedhours", new BigDecimal(hours));
            child.set("activehours", new BigDecimal(hours).subtract(new BigDecimal("0.5")));
            child.set("personnelindustry", skilled);
        }

        DynamicObject plan = bill("sfc_mromanuftech", 3001L);
        plan.set("billstatus", "C");
        plan.set("project", sum.get("project"));
        plan.set("manufactureorderid", routineOrder.getPkValue());
        for (String status : new String[]{"D", "I"}) {
            DynamicObject opr = plan.getDynamicObjectCollection("oprentryentity").addNew();
            opr.set("oprstatus", status);
            opr.set("oprworkhours", new BigDecimal("3"));
            opr.set("oprprofessiona", skilled);
        }
        SaveServiceHelper.save(new DynamicObject[]{skilled, type, order, routineOrder, report, plan});

        MroReportProjectHourCountServiceImpl service = new MroReportProjectHourCountServiceImpl();
        List<Long> projects = List.of(PROJECT);
        System.out.println("direct hours, non-routine orders: " + service.queryMroProjectHourData(projects, true, "1"));
        System.out.println("effective hours, non-routine orders: " + service.queryMroProjectHourData(projects, true, "2"));
        System.out.println("operation hours, routine orders: " + service.queryMroProjectHourData(projects, false, "3"));
        System.out.println("direct hours, skilled staff: " + service.queryMroProjectSkillHourData(projects, true, "1"));
        System.out.println("direct hours, other staff: " + service.queryMroProjectSkillHourData(projects, false, "1"));
    }

    private static DynamicObject bill(String entity, long id) {
        DynamicObject obj = ORM.create().newDynamicObject(entity);
        obj.set("id", id);
        return obj;
    }
}
