/*
 * Validates a batch of repair-process bills, then fills in and saves the ones that pass.
 * saveAuditMroManuftech first calls queryOprData once for the whole batch, which fills two
 * id-keyed maps with the process groups and customer specialities referenced by unsaved operation
 * rows. Each bill is then checked by valMroManuftech, and a failing bill only adds messages to the
 * shared error text. For passing bills under the "save" option, each new operation row gets status
 * D and loaded references, and its group is added to or reactivated in the bill's group entries.
 * Both entries are then re-sorted, and all passing bills are saved in one call.
 */
package kd.mmc.sfc.mservice;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.sfc.common.manuftech.utils.MroManuftechUtil;
import kd.mmc.sfc.mservice.api.MroManuftechAuditSaveService;

/**
 * @description: 维修工艺数据校验后保存
 */
public class MroManuftechAuditSaveServiceImpl implements MroManuftechAuditSaveService {

    private static final Log logger = LogFactory.getLog(MroManuftechAuditSaveServiceImpl.class);

    /**
     * 维修工艺批量校验并保存
     * @param manuftechBills 维修工艺数据包
     * @param option 操作
     * @return 错误信息
     */
    @Override
    public String saveAuditMroManuftech(DynamicObject[] manuftechBills, String option) {
        //用于记录错误信息
        StringBuilder errorInfo = new StringBuilder();
        // A null or empty batch returns an empty string before any query or save.
        if (manuftechBills == null || manuftechBills.length < 1) {
            return "";
        }
        //查询工序组和客户专业
        Map<Long, DynamicObject> progroupMap = new HashMap<>(16);
        Map<Long, DynamicObject> professionaMap = new HashMap<>(16);
        // Loading every reference up front lets the per-row loop read from the maps instead of
        // querying per row; the maps only hold ids taken from rows whose id is 0.
        queryOprData(manuftechBills, progroupMap, professionaMap);
        // The current user, loaded with only its id field, is written as modifier on any group row
        // created below.
        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(RequestContext.get().getCurrUserId(), "bos_user", "id");
        List<DynamicObject> updateManuftechBills = new ArrayList<>(10);
        for (DynamicObject manuftechBill : manuftechBills) {
            // A failing bill is neither changed, sorted nor saved, but its messages stay in
            // errorInfo.
            Boolean checkFlag = valMroManuftech(manuftechBill, errorInfo);
            if (!checkFlag) {
                continue;
            }
            //标识本张单据的工序是否新增,如果新增需要处理工序排序
            Boolean flag = false;
            //单据中工序组条目
            DynamicObjectCollection groentryentityCol = manuftechBill.getDynamicObjectCollection("groentryentity");
            //记录工序组主键集合,用来判断工序组是否存在
            Set<Long> processGroupIds = groentryentityCol.stream().filter(x -> x.getDynamicObject("groprocessgroup") != null).map(x -> x.getDynamicObject("groprocessgroup").getLong("id")).collect(Collectors.toSet());
            //工序条目
            DynamicObjectCollection oprentryentityCol = manuftechBill.getDynamicObjectCollection("oprentryentity");
            for (int i = 0; i < oprentryentityCol.size(); i++) {
                //单条工序数据
                DynamicObject oprentryentity = oprentryentityCol.get(i);
                // An id of 0 marks a row not yet persisted, and only such rows are changed.
                Long id = oprentryentity.getLong("id");
                //只处理保存操作中新增的工序
                if (!id.equals(0L) || !"save".equals(option)) {
                    continue;
                }
                //新增工序状态设置为D
                oprentryentity.set("oprstatus", "D");
                //设置工序组,判断工序组是否存在,工序组存在则更新状态，工序组不存在新增工序组
                DynamicObject oprprocessgroup = oprentryentity.getDynamicObject("oprprocessgroup");
                if (null != oprprocessgroup) {
                    // When the id was loaded, the row's reference is swapped for the record that
                    // carries id and defaultworksort; an id not found keeps the original
                    // reference.
                    if (progroupMap.containsKey(oprprocessgroup.getLong("id")))
                    {
                        oprprocessgroup = progroupMap.get(oprprocessgroup.getLong("id"));
                        oprentryentity.set("oprprocessgroup", oprprocessgroup);
                    }
                    // processGroupIds holds the group ids already on the bill. A match whose
                    // group row has status C is set back to B, and only the first such row
                    // changes.
                    if (processGroupIds.contains(oprprocessgroup.getLong("id"))) {
                        for(DynamicObject groentryentity : groentryentityCol) {
                            DynamicObject groprocessgroup = groentryentity.getDynamicObject("groprocessgroup");
                            Long groprocessgroupId = null == groprocessgroup ? 0L : groprocessgroup.getLong("id");
                            if (groprocessgroupId.equals(oprprocessgroup.getLong("id")) && groentryentity.getString("grogroupstatus").equals("C")) {
                                groentryentity.set("grogroupstatus", "B");
                                break;
                            }
                        }
                    } else {
                        // A group not yet on the bill gets a new row with status A, the current
                        // user and time. Adding its id to processGroupIds sends later new rows of
                        // the same group to the branch above, so no second row is made. Example:
                        // two new rows in group 7, absent from the bill, add one group row; the
                        // second row only looks for a row of group 7 with status C.
                        DynamicObject newEntryObj = groentryentityCol.addNew();
                        newEntryObj.set("groprocessgroup", oprprocessgroup);
                        newEntryObj.set("grogroupstatus", "A");
                        newEntryObj.set("gromodifier", user);
                        newEntryObj.set("gromodifytime", new Date());
                        processGroupIds.add(oprprocessgroup.getLong("id"));
                    }
                }
                //设置客户专业
                DynamicObject oprprofessiona = oprentryentity.getDynamicObject("oprprofessiona");
                if (null != oprprofessiona) {
                    // Same swap for the speciality, whose loaded record carries id and seqnum.
                    if (professionaMap.containsKey(oprprofessiona.getLong("id")))
                    {
                        oprprofessiona = professionaMap.get(oprprofessiona.getLong("id"));
                        oprentryentity.set("oprprofessiona", oprprofessiona);
                    }
                }
                // Set only when at least one row got past the filter above, so sorting runs only
                // for bills with new rows.
                flag = true;
            }
            //如果有新增工序处理,对工序和工序组排序
            if (flag) {
                // Bills without new rows keep their entry order as loaded.
                MroManuftechUtil.oprentryentitySort(oprentryentityCol);
                MroManuftechUtil.groentryentitySort(groentryentityCol);
            }
            // A bill that passed validation is saved even if none of its rows changed.
            updateManuftechBills.add(manuftechBill);
        }
        //保存校验通过的单据
        if (updateManuftechBills.size() > 0) {
            SaveServiceHelper.save(updateManuftechBills.toArray(new DynamicObject[updateManuftechBills.size()]));
        }
        // An empty result means every bill passed; messages are joined one after another in bill
        // order.
        return errorInfo.toString();
    }

    /**
     * Every failing check appends its own message, so one bill can add up to three, and the result
     * is false if any check failed. A bill without a project, or whose project has no prjstate,
     * skips the project check; a bill without mftentryseq skips both order checks.
     */
    private Boolean valMroManuftech(DynamicObject manuftechBill, StringBuilder errorInfo) {
        Boolean flag = true;
        //校验项目的项目状态
        DynamicObject project = manuftechBill.getDynamicObject("project");
        if (null != project && null != project.getDynamicObject("prjstate")) {
            String pstatus = project.getDynamicObject("prjstate").getString("number");
            // The project state number must be PASS_S or ONGOING_S.
            if (!"PASS_S".equals(pstatus) && !"ONGOING_S".equals(pstatus)) {
                errorInfo.append(String.format(ResManager.loadKDString("%1$s项目状态不为“通过”、“进行中”。", "MroManuftechAuditSaveServiceImpl_0", "mmc-sfc-mservice", new Object[0]), manuftechBill.get("billno")));
                flag = false;
            }
        }
        //校验检修工单的业务状态和计划状态
        DynamicObject mftentry = manuftechBill.getDynamicObject("mftentryseq");
        if (null != mftentry) {
            String bizstatus = mftentry.getString("bizstatus");
            // The business status must be exactly "A"; a null status fails this check.
            if (!"A".equals(bizstatus)) {
                errorInfo.append(String.format(ResManager.loadKDString("%1$s检修工单业务状态不为“正常”。", "MroManuftechAuditSaveServiceImpl_1", "mmc-sfc-mservice", new Object[0]), manuftechBill.get("billno")));
                flag = false;
            }
            String planstatus = mftentry.getString("planstatus");
            // The plan status must be exactly "C"; a null status fails as well.
            if (!"C".equals(planstatus)) {
                errorInfo.append(String.format(ResManager.loadKDString("%1$s检修工单计划状态不为“下达”。", "MroManuftechAuditSaveServiceImpl_2", "mmc-sfc-mservice", new Object[0]), manuftechBill.get("billno")));
                flag = false;
            }
        }
        return flag;
    }

    //查询新增工序引用的工序组和客户专业数据
    private void queryOprData(DynamicObject[] manuftechBills, Map<Long, DynamicObject> progroupMap, Map<Long, DynamicObject> professionaMap) {
        // Sets hold the distinct ids from unsaved rows across all bills, so each referenced record
        // is loaded once however many rows share it.
        Set<Long> oprprocessgroupIdSet = new HashSet<>(16);
        Set<Long> oprprofessionaIdSet = new HashSet<>(16);
        for (DynamicObject manuftechBill : manuftechBills) {
            DynamicObjectCollection oprentryentityCol = manuftechBill.getDynamicObjectCollection("oprentryentity");
            for (DynamicObject opr : oprentryentityCol) {
                Long id = opr.getLong("id");
                if (!id.equals(0L)) {
                    continue;
                }
                DynamicObject oprprocessgroup = opr.getDynamicObject("oprprocessgroup");
                DynamicObject oprprofessiona = opr.getDynamicObject("oprprofessiona");
                if (null != oprprocessgroup) {
                    oprprocessgroupIdSet.add(oprprocessgroup.getLong("id"));
                }
                if (null != oprprofessiona) {
                    oprprofessionaIdSet.add(oprprofessiona.getLong("id"));
                }
            }
        }
        //加载工序组数据
        DynamicObject[] progroups = BusinessDataServiceHelper.load("mpdm_progroup", "id,defaultworksort", new QFilter[] { new QFilter("id", "in", oprprocessgroupIdSet) });
        for (DynamicObject progroup : progroups) {
            progroupMap.put(progroup.getLong("id"), progroup);
        }
        //加载客户专业数据
        DynamicObject[] professionas = BusinessDataServiceHelper.load("mpdm_professiona", "id,seqnum", new QFilter[] { new QFilter("id", "in", oprprofessionaIdSet) });
        for (DynamicObject professiona : professionas) {
            professionaMap.put(professiona.getLong("id"), professiona);
        }
    }
}
