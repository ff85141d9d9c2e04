/*
 * Finds the enabled extraction scheme for a bill's entity and builds an ExtractSchema with its
 * items. Separately, it pulls text out of Word bookmarks in an attachment. The two methods share
 * no state: the ExtractItem list from matchExtractSchema is what bookMarkExtract filters down to
 * type "A" items, and those item numbers must equal the bookmark names. Bookmark extraction walks
 * each paragraph's XML children in document order. It opens a text buffer at bookmarkStart, feeds
 * run text into every open buffer, and closes the buffer at bookmarkEnd.
 */
package kd.conc.conbs.business.helper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBookmark;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTMarkupRange;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTR;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTText;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.conc.conbs.common.pojo.extract.ExtractItem;
import kd.conc.conbs.common.pojo.extract.ExtractSchema;

/**
 * 智能提取：方案匹配及书签提取
 */
public class ExtractServiceHelper {

    /**
     * Used only to record attachment read failures during bookmark extraction.
     */
    private static final Log log = LogFactory.getLog(ExtractServiceHelper.class);

    /**
     * @return 单据实体的第一个启用的智能提取方案，没有时为 null
     */
    public static ExtractSchema matchExtractSchema(DynamicObject bill) {
        // The scheme is matched on the entity type name alone, so every bill of that entity gets
        // the same scheme whatever its data.
        String entity = bill.getDynamicObjectType().getName();
        QFilter filter = new QFilter("entity", "=", entity);
        filter.and(new QFilter("enable", "=", Boolean.TRUE));
        // No sort order is given, so when several enabled schemes match the entity, loadSingle
        // decides which one is returned.
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle("mscon_aiextractscheme", new QFilter[]{filter});
        if (scheme == null) {
            return null;
        }
        ExtractSchema schema = new ExtractSchema(scheme.getPkValue());
        schema.setBillNo(scheme.getString("billno"));
        schema.setMethod(scheme.getString("method"));
        schema.setEntity(entity);
        schema.setSchemaName(scheme.getString("name"));
        schema.setSchemaNumber(scheme.getString("number"));
        schema.setDesc(scheme.getString("description"));
        List<ExtractItem> items = new ArrayList<>();
        // Each entry row becomes one item. Number, name and type come from the linked contract
        // variable; the extract and output rules come from the row itself.
        for (DynamicObject row : scheme.getDynamicObjectCollection("extractentry")) {
            DynamicObject varData = row.getDynamicObject("contractvardata");
            ExtractItem item = new ExtractItem(varData.getString("number"), varData.getString("name"), varData.getString("type"));
            item.setExtractRule(row.getString("extractrule"));
            item.setOutPutRule(row.getString("outputrule"));
            items.add(item);
        }
        schema.setExtractItems(items);
        return schema;
    }

    /**
     * 书签提取：以表头变量编码为名的书签中的文本
     *
     * @return {"extract_head": {变量编码: [文本]}}
     */
    public static Map<String, Object> bookMarkExtract(String entity, String url, List<ExtractItem> extractItems) {
        Map<String, List<Object>> head = new HashMap<>();
        List<String> headNumbers = new ArrayList<>();
        for (ExtractItem item : extractItems) {
            // Only type "A" items are looked for, so other variable types never contribute
            // bookmark text.
            if ("A".equals(item.getType())) {
                headNumbers.add(item.getNumber());
            }
        }
        // 书签ID -> 书签中已读到的文本，书签可跨段落
        Map<String, StringBuilder> openBookmarks = new HashMap<>();
        // Maps bookmark ID to bookmark name, so that the end marker, which carries only the ID,
        // can be mapped back to the variable number.
        Map<String, String> bookmarkNames = new HashMap<>();
        // An IOException while reading or parsing is logged and swallowed, so the caller still
        // receives an extract_head map, which may be empty or hold only what was read before the
        // failure.
        try (InputStream inputStream = FileServiceFactory.getAttachmentFileService().getInputStream(url);
             XWPFDocument document = new XWPFDocument(inputStream)) {
            // getParagraphs returns body paragraphs only, so bookmarks inside table cells are not
            // read.
            for (XWPFParagraph paragraph : document.getParagraphs()) {
                try (XmlCursor cursor = paragraph.getCTP().newCursor()) {
                    cursor.selectPath("./*");
                    while (cursor.toNextSelection()) {
                        XmlObject element = cursor.getObject();
                        String tag = cursor.getName().getLocalPart();
                        // A start whose name is not a header variable number is ignored. Its
                        // matching end then finds no open buffer and is skipped at the null check
                        // below.
                        if ("bookmarkStart".equals(tag) && headNumbers.contains(((CTBookmark) element).getName())) {
                            String id = ((CTBookmark) element).getId().toString();
                            bookmarkNames.put(id, ((CTBookmark) element).getName());
                            openBookmarks.put(id, new StringBuilder());
                        } else if ("bookmarkEnd".equals(tag)) {
                            String id = ((CTMarkupRange) element).getId().toString();
                            // Removing the buffer closes the bookmark. An end with no recorded
                            // start gives null, and nothing is added.
                            StringBuilder text = openBookmarks.remove(id);
                            if (text != null) {
                                // Several bookmarks with the same name each add one entry, so one
                                // variable maps to a list of texts in the order their end markers
                                // appear.
                                head.computeIfAbsent(bookmarkNames.get(id), k -> new ArrayList<>()).add(text.toString());
                            }
                        } else if ("r".equals(tag)) {
                            for (CTText text : ((CTR) element).getTList()) {
                                openBookmarks.values().forEach(sb -> sb.append(text.getStringValue()));
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            log.error("书签提取失败：" + url, e);
        }
        // A bookmark that starts but never ends is dropped, because only closed buffers reach
        // head.
        Map<String, Object> result = new HashMap<>(2);
        result.put("extract_head", head);
        return result;
    }
}
