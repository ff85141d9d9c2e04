/*
 * Validates a request to extract fields from a bill's main contract file, submits an extraction
 * task and stores the returned task id in the application cache, all inside a new transaction. A
 * second path takes page data that holds a task id and extracted values, loads the matching
 * extraction record and reports which variable numbers differ between the page and the stored
 * result. Both sides of that comparison are first flattened from nested head and entry data into
 * one map from number to value. Results return as string-keyed maps whose "success" flag is the
 * text "true" or "false", with any message under "errermessage".
 */
package kd.conc.conbs.mservice.featrue;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.attachment.manage.AttachManageService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.conc.conbs.business.helper.ExtractServiceHelper;
import kd.conc.conbs.business.helper.LicenseHelper;
import kd.conc.conbs.business.helper.MsconAppCacheHelper;
import kd.conc.conbs.business.helper.ParamSettingsInfoHelper;
import kd.conc.conbs.business.service.extract.ExtractRecordAnalysisService;
import kd.conc.conbs.business.service.extract.ExtractServiceImpl;
import kd.conc.conbs.common.pojo.extract.ExtractSchema;

/**
 * Holds no instance state beyond the logger; every call creates the helper services it needs.
 */
public class IntelligentExtractService {
    private static final Log logger = LogFactory.getLog(IntelligentExtractService.class);


    /**
     * 发起抽取，创建抽取任务
     * @param paramMap
     * @return Map<String, Object>
     */
    public Map<String, Object> extract(Map<String, Object> paramMap){
        logger.info("extract begin,paramMap is: " + SerializationUtils.toJsonString(paramMap));
        //启事务
        try (TXHandle h = TX.requiresNew("conbs_intelligent_extract")) {
            try {
                //入参校验并返回结果
                Map<String, Object> result = validate(paramMap);
                // validate reports only the first failing check, so its map is returned unchanged
                // to carry that reason to the caller.
                if(!"true".equals(result.get("success"))){
                    logger.info("extract had validate,result is : "+ SerializationUtils.toJsonString(result));
                    return result;
                }
                // validate has already checked that these keys are non-empty and has parsed billid
                // once, so these conversions repeat work that already succeeded.
                long billid = Long.parseLong(String.valueOf(paramMap.get("billid")));
                String entityname = String.valueOf(paramMap.get("entityname"));
                String url = String.valueOf(paramMap.get("url"));
                //获取抽取的参数
                Map<String, Object> params = getExtractParams(paramMap);
                //调用智能服务发起创建抽取任务
                ExtractServiceImpl extractService = new ExtractServiceImpl();
                Map<String, Object> extractTaskResult = extractService.createExtractTask(url, entityname, billid, params);
                // Only a status of exactly "success" counts; any other status, including null,
                // turns the validated result into a failure carrying the service's "msg".
                if("success".equals(extractTaskResult.get("status"))){
                      //抽取任务提交成功
                    Object taskId = extractTaskResult.get("data");
                    //记录缓存
                    MsconAppCacheHelper.put(entityname+"_"+billid+"_extract_taskid", taskId);
                    MsconAppCacheHelper.remove(entityname+"_"+billid+"_extract_end");
                }else {
                    //抽取任务提交失败，返回前端失败
                        result.put("success","false");
                    result.put("errermessage",extractTaskResult.get("msg"));
                }
                logger.info("extract finished,result is : "+ SerializationUtils.toJsonString(result));
                return result;
            } catch (Throwable e){
                h.markRollback();
                throw e;
            }
        }

    }

    /**
     * True when at least one page variable differs from the stored extraction; missing input or a
     * record not in status "0" yields false because the set is then empty.
     */
    public boolean isChange(Map<String, Object> paramMap){
        Set<String> hasChangeVarDataNums = getHasChangeVarDataNum(paramMap);
        logger.info("isChange hasChangeVarDataNums : " + hasChangeVarDataNums);
        return !hasChangeVarDataNums.isEmpty();
    }
    /**
     * Returns an empty set unless billid, entityname and datajson are all present, the bill
     * exists, and the extraction record whose billno equals the page's "taskid" has
     * executionstatus "0". A non-numeric billid throws NumberFormatException instead of returning
     * empty.
     */
    public Set<String> getHasChangeVarDataNum(Map<String, Object> paramMap){
        logger.info("getHasChangeVarDataNum paramMap : " + paramMap);
        if(!ObjectUtils.isEmpty(paramMap.get("billid")) &&
                !ObjectUtils.isEmpty(paramMap.get("entityname")) &&
                !ObjectUtils.isEmpty(paramMap.get("datajson"))) {
            long billid = Long.parseLong(String.valueOf(paramMap.get("billid")));
            String entityname = String.valueOf(paramMap.get("entityname"));
            String pageDataJson = String.valueOf(paramMap.get("datajson"));
            if(!ObjectUtils.isEmpty(pageDataJson) && QueryServiceHelper.exists(entityname,billid)){
                // The page JSON carries "taskid", used to find the record, and "data", holding
                // head and entries in the same shape as the stored extraction data.
                Map<String,Object> pageDataMap = SerializationUtils.fromJsonString(pageDataJson, Map.class);
                DynamicObject extractRecord = BusinessDataServiceHelper.loadSingle(
                        "mscon_extractrecord",
                        new QFilter[]{new QFilter("billno", "=",String.valueOf(pageDataMap.get("taskid")))});
                //判断任务是否已执行完成
                if (extractRecord != null
                        && "0".equals(extractRecord.getString("executionstatus"))) {
                    //获取当前页面上的值
                    Map<String, Object> varData4ValueFromPage = convertVarData4Value((Map<String, Object>) pageDataMap.get("data"));
                    logger.info("varData4ValueFromPage : "+ SerializationUtils.toJsonString(varData4ValueFromPage));
                    //获取数据库中最新的抽取结果
                    ExtractRecordAnalysisService analysisService = new ExtractRecordAnalysisService(billid, entityname);
                    Map<String, Object> extractData = analysisService.returnExtractData(extractRecord);
                    Map<String, Object> varData4ValueFromDb = convertVarData4Value(extractData);
                    logger.info("varData4ValueFromDb : "+ SerializationUtils.toJsonString(varData4ValueFromDb));
                    return compare(varData4ValueFromPage,varData4ValueFromDb);
                }
                return new HashSet<>(2);
            }
            return new HashSet<>(2);
        }
        return new HashSet<>(2);
    }


    /**
     * 获取抽取任务的参数
     * @param paramMap
     * @return
     */
    private Map<String, Object> getExtractParams(Map<String, Object> paramMap) {
        // When tenant extraction settings exist, "confidence" is their value or 99 if unset; when
        // the settings map is null no confidence key is sent at all. contracttype is copied from
        // the request, which validate requires to be non-empty.
        Map<String, Object> params = new HashMap<>();
        Map<String, Object> extractParams = ParamSettingsInfoHelper.getExtractParams();
        //取租户参数设置的置信度为阀值传参
        if(extractParams!=null){
            Integer confidence = (Integer) extractParams.get("confidence");
            if(confidence!=null){
                params.put("confidence", confidence);
            }else{
                params.put("confidence", 99);
            }
        }
        params.put("contracttype", paramMap.get("contracttype"));
        return params;
    }

    /**
     * 发起抽取，对参数进行校验判断
     * @param paramMap
     * @return
     */
    private Map<String, Object> validate(Map<String, Object> paramMap) {
        // 校验必要参数
        Map<String, Object> result = new HashMap<>(8);
        // Starts as success; each check below sets "false" and returns at once, so only the first
        // failure is reported, in this order: empty input, privacy agreement, license, missing
        // fields, bill existence, file existence, file type, extraction scheme, running
        // extraction.
        result.put("success","true");
        if(ObjectUtils.isEmpty(paramMap)){
            result.put("success","false");
            result.put("errermessage",ResManager.loadKDString("入参参数为空，请检查数据后重试，或联系管理员处理。","IntelligentExtractService_0", "conc-conbs-mservice"));
            return result;
        }
        //判断是否签署隐私协议
        Boolean isUserAgree = (Boolean)DispatchServiceHelper.invokeBizService("ai",
                "gai",
                "GaiPrivacyService",
                "isUserAgree", new Object[0]);
        // A null reply from the privacy service counts the same as not agreed.
        if(isUserAgree == null || !isUserAgree){
            //未签署隐私协议
            result.put("success","false");
            result.put("errermessage",ResManager.loadKDString("未签署隐私协议，请切换至单据列表页，找到“列表页>导航栏>苍穹图标”，签署隐私协议。","IntelligentExtractService_1", "conc-conbs-mservice"));
            return result;
        }
        //判断是否购买过云服务组件
        Map<String, Object> licenseCheckResult = LicenseHelper.checkICAGLicense();
        // The license map's "status" must be Boolean TRUE; a String "true" or null fails, and its
        // "msg" is passed through.
        if(!Boolean.TRUE.equals(licenseCheckResult.get("status"))){
            result.put("success","false");
            result.put("errermessage",licenseCheckResult.get("msg"));
            return result;
        }
        Object url = paramMap.get("url");
        Object entityname = paramMap.get("entityname");
        Object billid = paramMap.get("billid");
        Object contracttype = paramMap.get("contracttype");
        //判断入参数据完整性
        StringJoiner mustInfoNullMessage = new StringJoiner("、");
        if(ObjectUtils.isEmpty(url)){
            mustInfoNullMessage.add(ResManager.loadKDString("”主合同文件地址“","IntelligentExtractService_2", "conc-conbs-mservice"));
        }
        if(ObjectUtils.isEmpty(entityname)){
            mustInfoNullMessage.add(ResManager.loadKDString("“单据实体标识”","IntelligentExtractService_3", "conc-conbs-mservice"));
        }
        if(ObjectUtils.isEmpty(billid)){
            mustInfoNullMessage.add(ResManager.loadKDString("”单据实体ID”","IntelligentExtractService_4", "conc-conbs-mservice"));
        }
        if(ObjectUtils.isEmpty(contracttype)){
            mustInfoNullMessage.add(ResManager.loadKDString("“合同类型”","IntelligentExtractService_5", "conc-conbs-mservice"));
        }

        if(mustInfoNullMessage.length()>0){
            result.put("success","false");
            result.put("errermessage",ResManager.loadKDString("缺少“%1$s”，请联系管理员处理。"
                    ,"IntelligentExtractService_6", "conc-conbs-mservice",mustInfoNullMessage.toString()));
            return result;
        }

        //判断入参的有效性
        StringJoiner mustInfoErrorList = new StringJoiner("、");
        //判断主合同文件地址是否存在
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        // A missing file is only recorded here; the bill-existence check below runs first, so a
        // missing bill is reported ahead of a missing file. A null file service also counts as the
        // file not existing.
        if(fileService == null || !fileService.exists(String.valueOf(url))){
            mustInfoErrorList.add(ResManager.loadKDString("主合同文件地址“%1$s”"
                    ,"IntelligentExtractService_7", "conc-conbs-mservice",url));
        }

        // This is where billid is first parsed; a non-numeric value throws NumberFormatException
        // out of validate rather than producing a failure message.
        if(!QueryServiceHelper.exists(String.valueOf(entityname),Long.parseLong(String.valueOf(billid)))){
            result.put("success","false");
            result.put("errermessage",ResManager.loadKDString("单据不存在，请先保存单据。","IntelligentExtractService_8", "conc-conbs-mservice"));
            return result;
        }

        if(mustInfoErrorList.length()>0){
            result.put("success","false");
            result.put("errermessage",ResManager.loadKDString("查询“%1$s”失败，请检查数据后重试，"
                    +"或联系管理员处理。","IntelligentExtractService_10", "conc-conbs-mservice"
                    ,mustInfoErrorList.toString()));
            return result;
        }
        //仅支持docx、doc、pdf格式
        if(!isSupportFileType(String.valueOf(url))){
            // The message shows only the file name, taken as the text after the last "/" of the
            // attachment path.
            AttachManageService attachManageService = new AttachManageService();
            String realUrl = attachManageService.getAttachPath(String.valueOf(url));
            String[] split = realUrl.split("/");
            String fileName = split[split.length - 1];
            result.put("success", "false");
            result.put("errermessage", ResManager.loadKDString("文件“%1$s”，只支持docx、doc、pdf格式，请修改后重试。","IntelligentExtractService_11", "conc-conbs-mservice",fileName));
            return result;
        }

        // The saved bill is loaded so an extraction scheme can be matched against it; no match
        // stops the request.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(Long.parseLong(String.valueOf(billid)),String.valueOf(entityname));
        ExtractSchema schema = ExtractServiceHelper.matchExtractSchema(bill);
        if(schema == null){
            result.put("success", "false");
            result.put("errermessage", ResManager.loadKDString("未匹配到智能提取方案。","IntelligentExtractService_12", "conc-conbs-mservice"));
            return result;
        }

        // Only the newest extraction record for this entity and bill is loaded (createtime
        // descending, limit 1); if its executionstatus is "2" a new request is refused, and older
        // records are not looked at.
        QFilter filter = new QFilter("extractsrcentity.number", "=",String.valueOf(entityname));
        filter.and(new QFilter("extractsrcbillid","=",Long.parseLong(String.valueOf(billid))));
        DynamicObject[] extractRecords = BusinessDataServiceHelper.load("mscon_extractrecord","executionstatus",new QFilter[]{filter},
                "createtime desc",1);
        if(!ObjectUtils.isEmpty(extractRecords) && "2".equals(extractRecords[0].getString("executionstatus"))){
            result.put("success", "false");
            result.put("errermessage", ResManager.loadKDString("智能提取正在运行中，不允许重复操作。","IntelligentExtractService_13", "conc-conbs-mservice"));
            return result;
        }
        return result;
    }

    /**
     * Both checks must pass: the attachment path must end in .docx, .doc or .pdf, and the file's
     * first four bytes must match one of three fixed signatures. The extension test is
     * case-sensitive, so ".PDF" fails.
     */
    private boolean isSupportFileType(String url){
        AttachManageService attachManageService = new AttachManageService();
        String realUrl = attachManageService.getAttachPath(String.valueOf(url));
        if(!realUrl.endsWith(".docx") && !realUrl.endsWith(".doc") && !realUrl.endsWith(".pdf")){
            return false;
        }
        //文件头校验
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        // Each byte becomes two upper-case hex digits, e.g. bytes 0x0A and 0xFF give "0AFF", so
        // four bytes yield eight characters; positions that read does not fill stay zero and
        // appear as "00".
        byte[] src = new byte[4];
        StringBuilder streamHead = new StringBuilder();
        try (InputStream inputStream = fileService.getInputStream(url)) {
            inputStream.read(src);
            if (src != null && src.length > 0) {
                for (int i = 0; i< src.length; i++) {
                    String hv = Integer.toHexString(src[i] & 0xFF).toUpperCase();
                    if (hv.length() < 2) {
                        streamHead.append(0);
                    }
                    streamHead.append(hv);
                }
            }
        } catch (IOException e) {
            logger.error(e);
        }
        // The hex text must match a signature exactly; any other header is rejected even when the
        // extension is allowed.
        if("504B0304".equals(streamHead.toString()) || "25504446".equals(streamHead.toString())
                || "D0CF11E0".equals(streamHead.toString())){
            return true;
        }
        return false;
    }

    //将抽取数据转换为变量标识与值的映射
    private Map<String, Object> convertVarData4Value(Map<String, Object> dataMap) {
        //<变量标识,回填内容>
        Map<String, Object> vardata4BackValueMap = new HashMap<>(32);
        // Null or empty input yields an empty map, which compare treats as no values on that side.
        if(ObjectUtils.isEmpty(dataMap)){
            return vardata4BackValueMap;
        }
        //表头
        List<Map<String, Object>> headMapList = (List<Map<String, Object>>) dataMap.get("head");
        // Head items map their "number" directly to their "value"; a repeated number keeps the
        // last value.
        if(!ObjectUtils.isEmpty(headMapList)){
            for(Map<String, Object> headMap: headMapList){
                Object writeBackValue = headMap.get("value");
                String vardataNumber = (String) headMap.get("number");
                vardata4BackValueMap.put(vardataNumber,writeBackValue);
            }
        }
        // For each entry table, a row's values are paired with "fields" by position in the row
        // map's iteration order and appended to one list per field number. Example: fields a,b
        // with rows {1,2} and {3,4} give a=[1,3] and b=[2,4].
        List<Map<String, Object>> entrysMapList = (List<Map<String, Object>>) dataMap.get("entrys");
        if(!ObjectUtils.isEmpty(entrysMapList)){
            for(Map<String, Object> entrysMap : entrysMapList){
                List<Map<String, Object>> fields = (List<Map<String, Object>>) entrysMap.get("fields");
                List<Map<String, Object>> valueMapList = (List<Map<String, Object>>) entrysMap.get("values");
                if(!ObjectUtils.isEmpty(valueMapList) && !ObjectUtils.isEmpty(fields)){
                    for(Map<String, Object> valueMap : valueMapList){
                        // Rows whose value count differs from the field count are skipped
                        // entirely, so none of their cells reach the lists.
                        if(valueMap.size() == fields.size()){
                            int i = 0;
                            for(Map.Entry<String, Object> entry : valueMap.entrySet()){
                                Object value = entry.getValue();
                                String vardataNumber = (String) fields.get(i ++).get("number");
                                // getOrDefault plus put creates the list on a number's first cell
                                // and reuses it for later rows.
                                List<Object> backFillValues = (List<Object>)vardata4BackValueMap.getOrDefault(vardataNumber,new ArrayList<>(8));
                                backFillValues.add(value);
                                vardata4BackValueMap.put(vardataNumber,backFillValues);
                            }
                        }
                    }
                }
            }
        }
        return vardata4BackValueMap;
    }

    /**
     * Only numbers present on the page are checked, so numbers that exist only in the database are
     * never reported. A value that is not a list is compared by its text, an empty value as "". A
     * list that is missing from the database or has a different size counts as changed, and
     * otherwise items are compared by their text by position until the first mismatch.
     */
    private Set<String> compare(Map<String, Object> varData4ValueFromPage, Map<String, Object> varData4ValueFromDb) {
        Set<String> hasChangedVardataNums = new HashSet<>(8);
        Set<Map.Entry<String, Object>> entries = varData4ValueFromPage.entrySet();
        for (Map.Entry<String, Object> entry : entries){
            String number = entry.getKey();
            Object valueFromPage = entry.getValue();
            // A stored value only matches when it is a String with the same text, since equals is
            // called on the page text; e.g. page 5 and stored "5" match, but page 5 and stored
            // Integer 5 do not.
            Object valueFromDb = varData4ValueFromDb.get(number);
            if(!(valueFromPage instanceof List)){
                //简单变量
                if(!Objects.toString(valueFromPage, "").equals(valueFromDb)){
                    hasChangedVardataNums.add(number);
                }
            }else {
                List<Object> valueFromPagelist = (List<Object>)valueFromPage;
                List<Object> valueFromDblist = (List<Object>)valueFromDb;
                // An empty database map therefore marks every page number as changed: plain values
                // compare against null and lists fail this test.
                if(valueFromDb == null){
                    hasChangedVardataNums.add(number);
                }else if(valueFromPagelist.size() == valueFromDblist.size()){
                    //表格变量
                    for(int i = 0;i<valueFromPagelist.size();i++){
                        Object valueFromPageItem = valueFromPagelist.get(i);
                        Object valueFromDbItem = valueFromDblist.get(i);
                        if(!Objects.toString(valueFromPageItem, "").equals(valueFromDbItem)){
                            hasChangedVardataNums.add(number);
                            break;
                        }
                    }
                }else {
                    hasChangedVardataNums.add(number);
                }
            }
        }
        return hasChangedVardataNums;
    }
}
