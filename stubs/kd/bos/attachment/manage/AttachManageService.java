// Stand-in for the host platform (kd.bos): not the real host, only what this module calls.
package kd.bos.attachment.manage;

import java.io.File;

import kd.bos.fileservice.FileService;

public class AttachManageService {

    public String getAttachPath(String url) {
        return new File(FileService.root(), url).getPath().replace(File.separatorChar, '/');
    }
}
