/*
 * Helpers for the host side of tests and the example. The static block points `kd.attachment.root`
 * at a temp directory when the class first initializes. `call` dispatches to services of the
 * conc/conbs app, and `privacy`, `llm` and `extractor` fetch the gai services through
 * `ServiceFactory`. `docx` writes a Word file under `FileService.root()`, and `save` creates and
 * persists a data object.
 */
package kd.conc.conbs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBookmark;

import kd.ai.gai.service.GaiExtractService;
import kd.ai.gai.service.GaiLLMService;
import kd.ai.gai.service.GaiPrivacyService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 测试及示例中宿主的一方：附件目录、docx 文件、数据、调用本模块及 ai/gai 替身服务。
 */
public final class TestHost {

    static {
        // Set as a system property when `TestHost` initializes, which happens on the first use of
        // any of its static members.
        File root = new File(System.getProperty("java.io.tmpdir"), "conbs-test-attachments");
        root.mkdirs();
        System.setProperty("kd.attachment.root", root.getPath());
    }

    private TestHost() {
    }

    public static <T> T call(String service, String method, Object... args) {
        // The generic result is unchecked, so a wrong target type only fails with
        // `ClassCastException` where the caller assigns it.
        return DispatchServiceHelper.invokeBizService("conc", "conbs", service, method, args);
    }

    private static <T> T gai(String service) {
        return (T) kd.ai.gai.servicehelper.ServiceFactory.getService(service);
    }

    public static GaiPrivacyService privacy() {
        return gai("GaiPrivacyService");
    }

    public static GaiLLMService llm() {
        return gai("GaiLLMService");
    }

    public static GaiExtractService extractor() {
        return gai("GaiExtractService");
    }

    /**
     * 写一个 docx 附件，返回其 url。段落写作 "[书签名]文本" 时，文本放在该名字的书签中。
     */
    public static String docx(String name, String... paragraphs) throws IOException {
        try (XWPFDocument document = new XWPFDocument();
             OutputStream out = new FileOutputStream(new File(FileService.root(), name))) {
            // Bookmark ids start at 1 and rise once per bookmarked paragraph; each start and end
            // share an id, which pairs them.
            int id = 0;
            for (String text : paragraphs) {
                XWPFParagraph paragraph = document.createParagraph();
                if (text.startsWith("[")) {
                    CTBookmark start = paragraph.getCTP().addNewBookmarkStart();
                    // The name runs from after `"["` to the first `"]"`, and the run text is the
                    // rest. For example, `"[v_name]..."` gives a bookmark named `v_name`. A
                    // paragraph that starts with `"["` but has no `"]"` makes `indexOf` return -1,
                    // and `substring` throws.
                    start.setName(text.substring(1, text.indexOf(']')));
                    start.setId(BigInteger.valueOf(++id));
                    paragraph.createRun().setText(text.substring(text.indexOf(']') + 1));
                    paragraph.getCTP().addNewBookmarkEnd().setId(BigInteger.valueOf(id));
                } else {
                    paragraph.createRun().setText(text);
                }
            }
            // Written inside try-with-resources, so both the document and the stream are closed
            // even if the write fails.
            document.write(out);
        }
        // The bare file name serves as the url, resolved against `FileService.root()`.
        return name;
    }

    /** 新建并保存一个对象，keyValues 为 字段, 值, 字段, 值 ... */
    public static DynamicObject save(String entity, Object... keyValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        // Arguments alternate field and value, as in `ExtractFixture.map`.
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
        // Saved before returning, so callers can read `getPkValue()`.
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }
}
