/*
 * Handles an AI contract review request: examine checks the incoming parameter map, turns it into
 * a BulidSchemaParam and asks InspectServiceHelper to create a review task, all inside a new
 * transaction. validate runs its checks in a fixed order and returns a map whose "success" entry
 * is the string "true" or "false", with an "errermessage" entry on failure. argsConvertSchemaParam
 * reads the text of the contract file and adds one Subject per non-empty party map through
 * getSubject. On success the task id is cached under a key built from the entity name and bill id.
 */
package kd.conc.conbs.mservice.featrue;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.attachment.manage.AttachManageService;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.conc.conbs.business.helper.InspectSchemaHelper;
import kd.conc.conbs.business.helper.InspectServiceHelper;
import kd.conc.conbs.business.helper.LicenseHelper;
import kd.conc.conbs.business.helper.MsconAppCacheHelper;
import kd.conc.conbs.business.helper.POIServiceHelper;
import kd.conc.conbs.common.pojo.Result;
import kd.conc.conbs.common.pojo.inspect.BulidSchemaParam;
import kd.conc.conbs.common.pojo.inspect.SignRole;
import kd.conc.conbs.common.pojo.inspect.Subject;
import kd.conc.conbs.common.pojo.inspect.SubjectEntityType;

/**
 * 智能审查服务
 */
public class IntelligentExamineService {

    private static final Log logger = LogFactory.getLog(IntelligentExamineService.class);

    /**
     * 智能审查
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> examine(Map<String, Object> paramMap) {
        logger.info("examine begin,paramMap is: " + paramMap);
        // requiresNew runs the work in its own transaction, apart from any caller's, and the
        // handle closes when the block exits.
        try (TXHandle tx = TX.requiresNew("conbs_intelligent_examine")) {
            try {
                Map<String, Object> result = validate(paramMap);
                // validate signals success with the string "true", not a Boolean, so only that
                // exact string goes on. The same map is returned, and on task failure it is
                // updated in place.
                if (!"true".equals(result.get("success"))) {
                    logger.info("examine had validate,result is : " + result);
                    return result;
                }
                BulidSchemaParam schemaParam = argsConvertSchemaParam(paramMap);
                logger.info("examine schemaParam is : " + schemaParam);
                // 创建审查任务，成功时缓存任务ID
                Result inspectTask = InspectServiceHelper.createInspectTask(schemaParam);
                if ("success".equals(inspectTask.getStatus())) {
                    // billid has already been parsed the same way in validate, so a non-numeric
                    // value would have thrown there first.
                    long billid = Long.parseLong(String.valueOf(paramMap.get("billid")));
                    String entityname = String.valueOf(paramMap.get("entityname"));
                    // The key is the entity, the bill id and a suffix joined by underscores, e.g.
                    // entity "con_x" with bill 42 gives "con_x_42_examine_taskId". Any
                    // "_examine_end" entry under the same entity and bill is then cleared.
                    MsconAppCacheHelper.put(entityname + "_" + billid + "_examine_taskId", inspectTask.get("taskId"));
                    MsconAppCacheHelper.remove(entityname + "_" + billid + "_examine_end");
                    logger.info("examine inspectTask is : " + inspectTask.get("taskId"));
                } else {
                    // A failed task reuses the validated map, setting success to "false" and
                    // passing on the service's message.
                    result.put("success", "false");
                    result.put("errermessage", inspectTask.getMsg());
                }
                logger.info("examine finished,result is : " + result);
                return result;
            } catch (Throwable e) {
                // Any error, checked or not, marks the new transaction for rollback before it is
                // rethrown.
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * 将参数转化为创建审查方案所需参数
     */
    @SuppressWarnings("unchecked")
    private BulidSchemaParam argsConvertSchemaParam(Map<String, Object> paramMap){
        // 获取attachmentUrl
        String url = String.valueOf(paramMap.get("url"));
        long billid = Long.parseLong(String.valueOf(paramMap.get("billid")));
        String entityname = String.valueOf(paramMap.get("entityname"));
        // These are plain casts, so the values must be Strings or null, or a ClassCastException is
        // thrown.
        String inspectposition = (String)paramMap.get("inspectposition");
        String contracttype = (String)paramMap.get("contracttype");
        Object redclausemaplist = paramMap.get("redclausemaplist");
        BulidSchemaParam bulidSchemaParam = new BulidSchemaParam();
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        // The whole text of the file at the validated url is extracted and stored as content. An
        // IOException becomes a KDBizException that carries only its message.
        try (InputStream inputStream = fileService.getInputStream(url);){
            String content = POIServiceHelper.getContent(inputStream);
            bulidSchemaParam.setContent(content);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        bulidSchemaParam.setUrl(url);
        bulidSchemaParam.setBillId(billid);
        bulidSchemaParam.setEntity(entityname);
        bulidSchemaParam.setInspectPosition(inspectposition);
        bulidSchemaParam.setContractType(contracttype);

        if (redclausemaplist != null) {
            // Each clause map returned by getRedClauseMapList gets a "bookmark" entry holding a
            // newly generated global id, one per clause, replacing any bookmark passed in.
            bulidSchemaParam.setRedClauseMapList((List<Map<String, String>>)redclausemaplist);
            for (Map<String, String> redClauseMap : bulidSchemaParam.getRedClauseMapList()) {
                redClauseMap.put("bookmark", String.valueOf(DB.genGlobalLongId()));
            }
        }
        // 封装合同主体
        Subject partA = getSubject(paramMap, "partainfomap");
        if (partA != null) {
            bulidSchemaParam.getSubjects().add(partA);
        }
        Subject partB = getSubject(paramMap, "partbinfomap");
        if (partB != null) {
            bulidSchemaParam.getSubjects().add(partB);
        }
        Subject partC = getSubject(paramMap, "partcinfomap");
        if (partC != null) {
            bulidSchemaParam.getSubjects().add(partC);
        }
        Subject partD = getSubject(paramMap, "partdinfomap");
        if (partD != null) {
            bulidSchemaParam.getSubjects().add(partD);
        }
        return bulidSchemaParam;
    }

    private Subject getSubject(Map<String, Object> paramMap, String subjectKey) {
        Object subjectValue = paramMap.get(subjectKey);
        // A missing or empty party entry yields null, which the caller skips.
        if (ObjectUtils.isEmpty(subjectValue)) {
            return null;
        }
        @SuppressWarnings("unchecked")
        Map<String, String> partInfoMap = (Map<String, String>)subjectValue;
        String partName = partInfoMap.get("partname");
        String partType = partInfoMap.get("parttype");
        Subject subject = new Subject();
        // Only "org" and "supplier" are mapped explicitly. Any other type, including a missing
        // one, falls back to CUSTOMER.
        if ("org".equals(partType)) {
            subject.setSubjectType(SubjectEntityType.ORG);
        } else if ("supplier".equals(partType)) {
            subject.setSubjectType(SubjectEntityType.SUPPLIER);
        } else {
            subject.setSubjectType(SubjectEntityType.CUSTOMER);
        }
        subject.setSubjectName(partName);
        // The role comes from the key, not from the map contents. Any key other than the first
        // three maps to PARTD.
        if ("partainfomap".equals(subjectKey)) {
            subject.setSubjectRole(SignRole.PARTA);
        } else if ("partbinfomap".equals(subjectKey)) {
            subject.setSubjectRole(SignRole.PARTB);
        } else if ("partcinfomap".equals(subjectKey)) {
            subject.setSubjectRole(SignRole.PARTC);
        } else {
            subject.setSubjectRole(SignRole.PARTD);
        }
        return subject;
    }

    /**
     * 入参校验
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> validate(Map<String, Object> paramMap) {
        // Starts as success. Each check below that fails sets "false" with a message and returns
        // at once, so only the first failing check is reported.
        Map<String, Object> result = new HashMap<>(8);
        result.put("success", "true");
        if (ObjectUtils.isEmpty(paramMap)) {
            result.put("success", "false");
            result.put("errermessage",ResManager.loadKDString("入参参数为空，请检查数据后重试，或联系管理员处理。", "IntelligentExamineService_0", "conc-conbs-mservice", new Object[] {}));
            return result;
        }
        // 校验AI授权
        Map<String, Object> licenseCheckResult = LicenseHelper.checkICAGLicense();
        // Only a Boolean TRUE status passes. A missing status or the string "true" fails, and the
        // license message is passed on.
        if (!Boolean.TRUE.equals(licenseCheckResult.get("status"))) {
            result.put("success", "false");
            result.put("errermessage", licenseCheckResult.get("msg"));
            return result;
        }
        // 校验用户隐私签署
        Boolean isUserAgree = (Boolean) DispatchServiceHelper.invokeBizService("ai", "gai", "GaiPrivacyService", "isUserAgree", new Object[0]);
        // A null reply from the privacy service counts as not agreed.
        if (isUserAgree == null || !isUserAgree) {
            result.put("success", "false");
            result.put("errermessage", ResManager.loadKDString("未签署隐私协议，请切换至单据列表页，找到“列表页>导航栏>苍穹图标”，签署隐私协议。", "IntelligentExamineService_13", "conc-conbs-mservice", new Object[] {}));
            return result;
        }

        Object url = paramMap.get("url");
        Object entityname = paramMap.get("entityname");
        Object billid = paramMap.get("billid");
        Object inspectposition = paramMap.get("inspectposition");
        Object contracttype = paramMap.get("contracttype");
        Object redclausemaplist = paramMap.get("redclausemaplist");

        // 1.判断主合同文件地址、单据实体标识、单据实体ID、审查立场、合同类型是否存在为空
        StringJoiner mustInfoNullMessage = new StringJoiner("、");
        // Unlike the later checks, all missing required fields are gathered and reported together,
        // joined by "、". For example, a missing url and contracttype give both names in one
        // message. redclausemaplist is optional and not checked here.
        if (ObjectUtils.isEmpty(url)) {
            mustInfoNullMessage.add(ResManager.loadKDString("”主合同文件地址“", "IntelligentExamineService_1", "conc-conbs-mservice", new Object[] {}));
        }
        if (ObjectUtils.isEmpty(entityname)) {
            mustInfoNullMessage.add(ResManager.loadKDString("“单据实体标识”", "IntelligentExamineService_2", "conc-conbs-mservice", new Object[] {}));
        }
        if (ObjectUtils.isEmpty(billid)) {
            mustInfoNullMessage.add(ResManager.loadKDString("”单据实体ID”", "IntelligentExamineService_3", "conc-conbs-mservice", new Object[] {}));
        }
        if (ObjectUtils.isEmpty(inspectposition)) {
            mustInfoNullMessage.add(ResManager.loadKDString("”审查立场“", "IntelligentExamineService_4", "conc-conbs-mservice", new Object[] {}));
        }
        if (ObjectUtils.isEmpty(contracttype)) {
            mustInfoNullMessage.add(ResManager.loadKDString("“合同类型”", "IntelligentExamineService_5", "conc-conbs-mservice", new Object[] {}));
        }
        if (mustInfoNullMessage.length() > 0) {
            result.put("success", "false");
            result.put("errermessage", ResManager.loadKDString("缺少%1$s，请联系管理员处理。", "IntelligentExamineService_6", "conc-conbs-mservice", new Object[] {mustInfoNullMessage.toString()}));
            return result;
        }

        StringJoiner mustInfoErrorList = new StringJoiner("、");
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        // The file check only records its failure here. The bill check below runs first, so a
        // missing bill is reported ahead of a missing file.
        if (fileService == null || !fileService.exists(String.valueOf(url))) {
            mustInfoErrorList.add(ResManager.loadKDString("主合同文件地址“%1$s”", "IntelligentExamineService_7", "conc-conbs-mservice", new Object[] {url}));
        }

        // 判断单据是否已存在
        if (!QueryServiceHelper.exists(String.valueOf(entityname), Long.parseLong(String.valueOf(billid)))) {
            result.put("success", "false");
            result.put("errermessage", ResManager.loadKDString("单据不存在，请先保存单据。", "IntelligentExamineService_8", "conc-conbs-mservice", new Object[] {}));
            return result;
        }

        if (mustInfoErrorList.length() > 0) {
            result.put("success", "false");
            result.put("errermessage",ResManager.loadKDString("查询%1$s失败，请检查数据后重试，或联系管理员处理。", "IntelligentExamineService_10", "conc-conbs-mservice", new Object[] {mustInfoErrorList.toString()}));
            return result;
        }

        // 判断条款里面是否传入空值
        if (redclausemaplist != null) {
            @SuppressWarnings("unchecked")
            List<Map<String, String>> tempRedClauseMapList = (List<Map<String, String>>)redclausemaplist;
            for (Map<String, String> redClauseMap : tempRedClauseMapList) {
                // A clause whose content is absent, empty or only whitespace rejects the whole
                // request. A null list means there are no clauses and is allowed.
                if (ObjectUtils.isEmpty(redClauseMap.get("content")) || String.valueOf(redClauseMap.get("content")).trim().length() == 0) {
                    result.put("success", "false");
                    result.put("errermessage", ResManager.loadKDString("红线条款文本不允许传入空值，只允许传入文本或不传值，请检查数据后重试。", "IntelligentExamineService_14", "conc-conbs-mservice", new Object[] {}));
                    return result;
                }
            }
        }

        String realUrl = new AttachManageService().getAttachPath(String.valueOf(url));
        // The stored path must end in ".docx". Only then is the file header read, because || stops
        // at the first true operand.
        if (!realUrl.endsWith(".docx") || !isSupportFileType(String.valueOf(url))) {
            // The file name is the last slash-separated segment, e.g. "a/b/c.doc" gives "c.doc".
            String[] split = realUrl.split("/");
            String fileName = split[split.length - 1];
            result.put("success", "false");
            result.put("errermessage", ResManager.loadKDString("文件“%1$s”的格式不正确（当前只支持docx格式），请修改后重试。", "IntelligentExamineService_11", "conc-conbs-mservice", new Object[] {fileName}));
            return result;
        }

        // 判断是否有匹配到的审查方案
        Object schemaId = InspectSchemaHelper.match(String.valueOf(entityname), Long.parseLong(String.valueOf(billid)));
        if (schemaId == null) {
            result.put("success", "false");
            result.put("errermessage", ResManager.loadKDString("未匹配到智能审查方案。", "IntelligentExamineService_12", "conc-conbs-mservice", new Object[] {}));
            return result;
        }

        return result;
    }

    /**
     * 校验上传文件是否支持，当前只支持docx格式
     */
    private boolean isSupportFileType(String url) {
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        // Only the first four bytes of the file are read into this buffer.
        byte[] src = new byte[4];
        StringBuilder streamHead = new StringBuilder();
        try (InputStream inputStream = fileService.getInputStream(url)) {
            inputStream.read(src);
            if (src != null && src.length > 0) {
                int v;
                String hv;
                for (int i = 0; i < src.length; i++) {
                    // Each byte is masked to 0–255 and written as uppercase hex padded to two
                    // digits, e.g. 0x0A gives "0A", so a full four-byte buffer forms eight
                    // characters.
                    v = src[i] & 0xFF;
                    hv = Integer.toHexString(v).toUpperCase();
                    if (hv.length() < 2) {
                        streamHead.append(0);
                    }
                    streamHead.append(hv);
                }
            }
        } catch (IOException e) {
            // A read failure is only logged, and the comparison below then fails, so the method
            // returns false.
            logger.error(e);
        }
        // The header must equal this fixed signature exactly.
        if ("504B0304".equals(streamHead.toString())) {
            return true;
        }
        return false;
    }
}
