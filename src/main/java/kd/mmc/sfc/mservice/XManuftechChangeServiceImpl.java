/*
 * Builds and submits sfc_xmanftech change bills from edited sfc_manftech bills. The edited bills'
 * ids are pushed through a conversion rule to create one set of target bills. Each target gets the
 * change reason and a bill number, and its process and operation entries are merged with the
 * edited bill's entries. The targets are then submitted, reloaded and saved with billstatus C. A
 * change bill is matched to an edited bill through the bill referenced by its first process entry;
 * rows are matched by source entry ids. Unmatched edited rows are appended with change type A, and
 * pushed operation rows no longer present are flagged C.
 */
package kd.mmc.sfc.mservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.manuftech.utils.ManuftechCreateBillUtil;
import kd.bd.mpdm.common.mftorder.utils.OrderOpUtils;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.mmc.sfc.common.utils.OperationResultUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds no fields; all data moves through the DynamicObject list and map that manuftechChange
 * passes between its private steps.
 */
public class XManuftechChangeServiceImpl {

    /**
     * The steps run in a fixed order: push, then reason and numbering, then merge, then submit,
     * then the status update. Either a failed push or a failed submit throws KDBizException, so a
     * failure stops the run and the later steps never execute. The change reason is written
     * unchanged to every generated bill.
     */
    public void manuftechChange(List<DynamicObject> modifiedManuftchs, String changeReason) {
        // Keys are the edited bills' ids; they choose which source bills are pushed and are later
        // used to find the edited bill for each pushed one. Two inputs with the same id make toMap
        // throw IllegalStateException.
        Map<Long, DynamicObject> originIdModifyObj = modifiedManuftchs.stream().collect(Collectors.toMap(dynObj -> dynObj.getLong("id"), dynObj -> dynObj));
        //自动生成下推的目标单据，下推单据
        List<DynamicObject> xManuftechs = autoPush(originIdModifyObj.keySet());

        //补充必需信息
        setNecessaryInfo(xManuftechs,changeReason);

        //判断是否是新增 是则新增追加，否则替换
        recognizeAndReplace(xManuftechs, originIdModifyObj);

        //直接提交
        OperateOption operateOption = OperationResultUtils.createOperateOption();
        // The option carries the variable isFromChangeService=true into the submit call below.
        operateOption.setVariableValue("isFromChangeService","true");
        // All generated bills are submitted in one call; the result is checked as a whole.
        OperationResult submitResult = OperationServiceHelper.executeOperate("submit","sfc_xmanftech", xManuftechs.toArray(new DynamicObject[xManuftechs.size()]), operateOption);
        //禁止执行下一步
        if (!submitResult.isSuccess()) {
            // The combined error detail of the failed submit becomes the exception message.
            throw new KDBizException(OrderOpUtils.getErrDetail(submitResult));
        }
        // Primary keys of the submitted bills, used to reload them below.
        List<Object> ids = xManuftechs.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
        QFilter qFilter = new QFilter("id", "in", ids);
        // Only id and billstatus are loaded, so the save writes the status on these fresh copies
        // rather than on the in-memory bills submitted above.
        DynamicObject[] xFinalObj = BusinessDataServiceHelper.load("sfc_xmanftech",
                "id,billstatus", new QFilter[]{qFilter});

        //修改推单单据状态为C
        for (DynamicObject x : xFinalObj) {
            x.set("billstatus","C");
        }
        SaveServiceHelper.save(xFinalObj);
    }

    /**
     * 识别并进行替换
     */
    private void recognizeAndReplace(List<DynamicObject> xManuftechs, Map<Long, DynamicObject> modifiedManuftchs) {
        // A pushed bill whose referenced bill id is not among the edited ids is left exactly as
        // pushed.
        for (DynamicObject xManuftch : xManuftechs) {
            // TODO 此处无法完全保证xManuftch 和 originManuftch 一一对应起来
            DynamicObjectCollection xProEntryEntity = xManuftch.getDynamicObjectCollection("proentryentity");
            DynamicObjectCollection xOprEntryEntity = xManuftch.getDynamicObjectCollection("oprentryentity");
            // Reads the first process entry, so each pushed bill needs at least one process entry
            // with promanftechid set.
            long proManftechId = xProEntryEntity.get(0).getDynamicObject("promanftechid").getLong("id");
            // Pushed process rows keyed by proentryid, the source entry id; a duplicate key makes
            // toMap throw.
            Map<Long, DynamicObject> xProEntryProIdXObj = xProEntryEntity.stream().collect(Collectors.toMap(x -> x.getLong("proentryid"),r->r));
            // Pushed operation rows keyed by the id of their oprentryid reference, which must be
            // set on every row.
            Map<Long, DynamicObject> xOprEntryOprIdXObj = xOprEntryEntity.stream().collect(Collectors.toMap(x -> x.getDynamicObject("oprentryid").getLong("id"),r->r));
            DynamicObject modifiedManuftch = modifiedManuftchs.get(proManftechId);
            if (modifiedManuftch != null) {
                DynamicObjectCollection mProEntryEntity = modifiedManuftch.getDynamicObjectCollection("proentryentity");
                DynamicObjectCollection mOprEntryEntity = modifiedManuftch.getDynamicObjectCollection("oprentryentity");
                // Edited operation rows with id 0 get a fresh id here, written back into the
                // edited bill. Such an id cannot match a pushed row, so the row is appended as new
                // below and is not flagged C.
                Set<Long> mOprAllEntryIds = mOprEntryEntity.stream().map(x->{
                    if (x.getLong("id") == 0L) {
                        x.set("id",ID.genLongId());
                    }
                    return x.getLong("id");
                }).collect(Collectors.toSet());
                // New process rows continue numbering after the existing ones: with 3 pushed rows,
                // two new rows get seq 4 and 5.
                int xProSeq = xProEntryEntity.size();
                for (DynamicObject mPro : mProEntryEntity) {
                    //有该条记录，替换
                    if (xProEntryProIdXObj.containsKey(mPro.getLong("id"))) {
                        // Matched by source id: values of the edited row are copied onto the
                        // existing pushed row, and its change type is left as pushed.
                        ManuftechCreateBillUtil.setProEntryEntityValue(mPro,xProEntryProIdXObj.get(mPro.getLong("id")));
                    } else {
                        // 无则新增
                        DynamicObject xProNew = xProEntryEntity.addNew();
                        xProNew.set("id",ID.genLongId());
                        xProSeq++;
                        xProNew.set("seq",xProSeq);
                        xProNew.set("prochangetype","A");
                        ManuftechCreateBillUtil.setProEntryEntityValue(mPro,xProNew);
                    }
                }
                // Same numbering as for process rows, starting after the pushed operation rows.
                int seq = xOprEntryEntity.size();
                for (DynamicObject mOpr : mOprEntryEntity) {
                    if (xOprEntryOprIdXObj.containsKey(mOpr.getLong("id"))) {
                        DynamicObject xOpr = xOprEntryOprIdXObj.get(mOpr.getLong("id"));
                        // A matched operation keeps its pushed row; only field values are copied
                        // over from the edited one.
                        ManuftechCreateBillUtil.setOprEntryValue(mOpr,xOpr);
                        DynamicObjectCollection mActs = mOpr.getDynamicObjectCollection("actsubentryentity");
                        DynamicObjectCollection dynamicObjectCollection = xOpr.getDynamicObjectCollection("actsubentryentity");
                        // The pushed activity sub-entries are removed so that the loop below
                        // leaves exactly one sub-entry per edited activity.
                        dynamicObjectCollection.removeAll(dynamicObjectCollection);
                        for (DynamicObject mAct : mActs) {
                            ManuftechCreateBillUtil.setActSubEntryEntityValue(mAct,dynamicObjectCollection.addNew());
                        }
                    } else {
                        DynamicObject xOprNew = xOprEntryEntity.addNew();
                        // Header-derived defaults are applied first, so that setOprEntryValue
                        // below can overwrite them with the edited row's values.
                        initNewOprEntryEntity(xManuftch, xOprNew,mOpr.getString("oprparent"));
                        xOprNew.set("id",ID.genLongId());
                        seq++;
                        xOprNew.set("seq",seq);
                        xOprNew.set("oprchangetype","A");
                        ManuftechCreateBillUtil.setOprEntryValue(mOpr,xOprNew);
                        DynamicObjectCollection mSubEntryCol = mOpr.getDynamicObjectCollection("actsubentryentity");
                        for (DynamicObject mAct : mSubEntryCol) {
                            ManuftechCreateBillUtil.setActSubEntryEntityValue(mAct,xOprNew.getDynamicObjectCollection("actsubentryentity").addNew());
                        }
                    }
                }
                // 变更后不再存在的工序标记为删除
                Set<Long> delIds = xOprEntryOprIdXObj.keySet().stream().filter(k -> !mOprAllEntryIds.contains(k)).collect(Collectors.toSet());
                // Only pushed rows are flagged; rows appended in this call have no entry in this
                // map.
                delIds.forEach(id->xOprEntryOprIdXObj.get(id).set("oprchangetype","C"));
            }
        }
    }

    /**
     * Fills a newly added operation row with defaults from the change bill. Three sources are
     * applied in order, and each later one overrides the earlier: bill header fields, the plan
     * referenced by the first process entry, then the order entry and its route. The row's
     * upperratio and floorratio are read as percentages of baseqty.
     */
    private void initNewOprEntryEntity(DynamicObject xManuFtechObj, DynamicObject xManuFtechOprEntryNewObj,String parentno) {
        DynamicObjectCollection xProEntryEntity = xManuFtechObj.getDynamicObjectCollection("proentryentity");
        xManuFtechOprEntryNewObj.set("oprparent",parentno);
        xManuFtechOprEntryNewObj.set("oprproductionqty", xManuFtechObj.get("qty"));
        xManuFtechOprEntryNewObj.set("oprplanbegintime", xManuFtechObj.get("planstarttime"));
        xManuFtechOprEntryNewObj.set("oprplanfinishtime", xManuFtechObj.get("planfinishtime"));
        xManuFtechOprEntryNewObj.set("oprstandardqty", xManuFtechObj.get("baseqty"));
        xManuFtechOprEntryNewObj.set("oprqty", xManuFtechObj.get("baseqty"));
        BigDecimal upperRatio = xManuFtechOprEntryNewObj.getBigDecimal("upperratio");
        // Dividing by 100 always gives an exact decimal, so this divide without a scale or
        // rounding mode cannot throw.
        BigDecimal upperRate = upperRatio.divide(new BigDecimal("100"));
        // upperqty is baseqty raised by upperratio percent: ratio 10 and baseqty 200 give 1.1 ×
        // 200 = 220.
        xManuFtechOprEntryNewObj.set("upperqty", upperRate.add(BigDecimal.ONE).multiply(xManuFtechObj.getBigDecimal("baseqty")));
        BigDecimal floorRatio = xManuFtechOprEntryNewObj.getBigDecimal("floorratio");
        BigDecimal floorRate = floorRatio.divide(new BigDecimal("100"));
        // floorqty is baseqty lowered by floorratio percent: ratio 5 and baseqty 200 give 0.95 ×
        // 200 = 190.
        xManuFtechOprEntryNewObj.set("floorqty", BigDecimal.ONE.subtract(floorRate).multiply(xManuFtechObj.getBigDecimal("baseqty")));
        if(xManuFtechObj.get("mftentryseq") != null) {
            // Units are set as primary key values here; the order-entry branch below may replace
            // them with unit objects.
            xManuFtechOprEntryNewObj.set("headunit", ((DynamicObject)xManuFtechObj.get("baseunit")).getPkValue());
            xManuFtechOprEntryNewObj.set("overlapunit", ((DynamicObject)xManuFtechObj.get("mftentryseq")).getDynamicObject("unit").getPkValue());
            xManuFtechOprEntryNewObj.set("oprunit", ((DynamicObject)xManuFtechObj.get("baseunit")).getPkValue());
            xManuFtechOprEntryNewObj.set("settlementunit", ((DynamicObject)xManuFtechObj.get("mftentryseq")).getDynamicObject("unit").getPkValue());
        }
        // The first process entry's referenced plan; when it is present, its quantities and times
        // replace the header values just set.
        DynamicObject manFtechId = (DynamicObject)xProEntryEntity.get(0).get("promanftechid");
        if (manFtechId != null) {
            xManuFtechOprEntryNewObj.set("oprproductionqty", manFtechId.get("qty"));
            xManuFtechOprEntryNewObj.set("oprplanbegintime", manFtechId.get("planstarttime"));
            xManuFtechOprEntryNewObj.set("oprplanfinishtime", manFtechId.get("planfinishtime"));
            xManuFtechOprEntryNewObj.set("oprstandardqty", manFtechId.getBigDecimal("baseqty"));
            xManuFtechOprEntryNewObj.set("oprqty", manFtechId.getBigDecimal("baseqty"));
            BigDecimal xupperRatio = (BigDecimal)xManuFtechOprEntryNewObj.get("upperratio");
            BigDecimal xupperRate = xupperRatio.divide(new BigDecimal("100"));
            // Same upper and floor formulas as above, now applied to the referenced plan's
            // baseqty.
            xManuFtechOprEntryNewObj.set("upperqty", xupperRate.add(BigDecimal.ONE).multiply(manFtechId.getBigDecimal("baseqty")));
            BigDecimal xfloorRatio = (BigDecimal)xManuFtechOprEntryNewObj.get("floorratio");
            BigDecimal xfloorRate = xfloorRatio.divide(new BigDecimal("100"));
            xManuFtechOprEntryNewObj.set("floorqty", BigDecimal.ONE.subtract(xfloorRate).multiply(manFtechId.getBigDecimal("baseqty")));
        }

        // Set even when null, clearing any value on the new row.
        xManuFtechOprEntryNewObj.set("oprmanftechid", manFtechId);
        DynamicObject proOrderEntryId = (DynamicObject)xProEntryEntity.get(0).get("proorderentryid");
        xManuFtechOprEntryNewObj.set("oprorderentryid", proOrderEntryId);
        if (proOrderEntryId != null) {
            DynamicObject dynamicObject = proOrderEntryId.getDynamicObject("processroute");
            if (dynamicObject != null) {
                // The route's unit is read through the cache; the order entry's base unit is used
                // when the route or its unit is absent.
                DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache(dynamicObject.getPkValue(),   "pdm_route", "unit");
                xManuFtechOprEntryNewObj.set("headunit", object != null && object.getDynamicObject("unit") != null ? object.getDynamicObject("unit") : proOrderEntryId.getDynamicObject("baseunit"));
            }else {
                xManuFtechOprEntryNewObj.set("headunit", proOrderEntryId.getDynamicObject("baseunit"));
            }
            xManuFtechOprEntryNewObj.set("oprunit", proOrderEntryId.getDynamicObject("baseunit"));
            xManuFtechOprEntryNewObj.set("overlapunit", proOrderEntryId.getDynamicObject("unit"));
            xManuFtechOprEntryNewObj.set("settlementunit", proOrderEntryId.getDynamicObject("unit"));
        }
    }


    /**
     * 填充必需信息
     */
    private void setNecessaryInfo(List<DynamicObject> objs,String reason) {
        // Does nothing for an empty or null list.
        if (CollectionUtils.isNotEmpty(objs)) {
            //根据编码规则来获取单据编码
            List<String> numbers = new ArrayList<>(10);
            //获取编码规则
            CodeRuleInfo codeRuleInfo = CodeRuleServiceHelper.getCodeRule("sfc_xmanftech", objs.get(0), null);
            if (codeRuleInfo != null) {
                // Numbers are matched to bills by position, so the i-th number goes to the i-th
                // bill.
                numbers = CodeRuleServiceHelper.getNumbers("sfc_xmanftech", objs);
            }
            for (int i = 0; i < objs.size(); i++) {
                objs.get(i).set("reason", reason);
                // An existing bill number is kept; numbering fills only blank ones.
                if (StringUtils.isBlank(objs.get(i).getString("billno"))) {
                    if (codeRuleInfo == null) {
                        // Without a code rule the number is built from the primary key, e.g. pk
                        // 123 gives xmt_123.
                        objs.get(i).set("billno", "xmt_" + objs.get(i).getPkValue());
                    } else {
                        objs.get(i).set("billno", numbers.get(i));
                    }
                }
            }
        }
    }

    /**
     * Pushes the given sfc_manftech ids to sfc_xmanftech through a fixed conversion rule and
     * returns the generated target bills, not yet saved.
     */
    private List<DynamicObject> autoPush(Set<Long> ids) {
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber("sfc_manftech");
        pushArgs.setTargetEntityNumber("sfc_xmanftech");
        pushArgs.setHasRight(true);
        pushArgs.setAppId("sfc");
        pushArgs.setRuleId("1539706472160592896");
        // The conversion report supplies the per-bill failure messages collected below.
        pushArgs.setBuildConvReport(true); // 需要转换报告
        List<ListSelectedRow> selectedRows = new ArrayList<>(ids.size());
        // Each id becomes one selected source row.
        ids.forEach(id->{
            selectedRows.add(new ListSelectedRow(id));
        });
        pushArgs.setSelectedRows(selectedRows);
        // 开始下推
        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
        if (!pushResult.isSuccess()) {
            StringBuilder errMessage = new StringBuilder();

            for (SourceBillReport billReport : pushResult.getBillReports()) { // 运行时转换报告对象
                if (!billReport.isSuccess()) {
                    // Failure messages of failed source bills are joined with no separator.
                    errMessage.append(billReport.getFailMessage());
                }
            }
            // When no per-bill message exists, the overall push message is used instead.
            if (errMessage.length() < 1) {
                errMessage.append(pushResult.getMessage());
            }

            throw new KDBizException(
                    String.format(ResManager.loadKDString("工序计划下推工序计划变更单失败:%s", "XManuftechChangeServiceImpl_0", "mmc-sfc-mservice", new Object[0]), errMessage));
        }
        // 获取下推生成的目标单
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType("sfc_xmanftech");
        // Loads the target objects produced by the push, using the target metadata; references are
        // filled in through BusinessDataReader.loadRefence.
        return pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence, targetMainType);
    }

}
