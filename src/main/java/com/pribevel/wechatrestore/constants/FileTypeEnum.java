package com.pribevel.wechatrestore.constants;

import java.util.Arrays;
import java.util.List;

/**
 * The kinds of file that the abilities convert from or to, each with its extensions.
 */
public enum FileTypeEnum {
    WORD(".doc", ".docx"),
    EXCEL(".xls", ".xlsx"),
    PPT(".ppt", ".pptx"),
    IMAGE(".jpg", ".jpeg", ".png", ".bmp", ".gif"),
    PDF(".pdf");

    private final List<String> fileExtensionWithDot;

    FileTypeEnum(String... fileExtensionWithDot) {
        this.fileExtensionWithDot = Arrays.asList(fileExtensionWithDot);
    }

    /**
     * Lower case, each with its leading dot, as FileUtil.getFileExtension returns them.
     */
    public List<String> getFileExtensionWithDot() {
        return fileExtensionWithDot;
    }
}
