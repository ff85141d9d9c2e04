/*
 * Reads a .docx stream into plain text, one line per body paragraph. Text in this form can be
 * split back into paragraphs by InspectServiceHelper.shard.
 */
package kd.conc.conbs.business.helper;

import java.io.IOException;
import java.io.InputStream;
import java.util.StringJoiner;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;

/**
 * docx 文本读取
 */
public class POIServiceHelper {

    /**
     * @return 文档正文，每个段落一行
     */
    public static String getContent(InputStream inputStream) throws IOException {
        try (XWPFDocument document = new XWPFDocument(inputStream)) {
            StringJoiner content = new StringJoiner("\n");
            for (XWPFParagraph paragraph : document.getParagraphs()) {
                // Only body paragraphs are read, so table text is not included. An empty paragraph
                // gives an empty line.
                content.add(paragraph.getText());
            }
            return content.toString();
        }
    }
}
