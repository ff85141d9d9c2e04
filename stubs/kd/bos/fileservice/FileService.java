// Stand-in for the host platform (kd.bos): not the real host, only what this module calls.
package kd.bos.fileservice;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/**
 * 附件文件服务：文件放在系统属性 kd.attachment.root 指定的目录下，url 是相对路径。
 */
public class FileService {

    public static File root() {
        return new File(System.getProperty("kd.attachment.root", System.getProperty("java.io.tmpdir") + "/conbs-attachments"));
    }

    public boolean exists(String url) {
        return new File(root(), url).isFile();
    }

    public InputStream getInputStream(String url) {
        try {
            return new FileInputStream(new File(root(), url));
        } catch (FileNotFoundException e) {
            throw new UncheckedIOException(e);
        }
    }
}
