package com.pribevel.wechatrestore.constants;

/**
 * The conversions the app offers, each with the type of file it starts from.
 */
public enum AbilityEnum {
    WORD_TO_PDF(FileTypeEnum.WORD),
    EXCEL_TO_PDF(FileTypeEnum.EXCEL),
    PPT_TO_PDF(FileTypeEnum.PPT),
    IMAGE_TO_PDF(FileTypeEnum.IMAGE),
    PDF_TO_WORD(FileTypeEnum.PDF),
    PDF_TO_EXCEL(FileTypeEnum.PDF),
    PDF_TO_PPT(FileTypeEnum.PDF),
    PDF_TO_IMAGE(FileTypeEnum.PDF);

    private final FileTypeEnum srcFileType;

    AbilityEnum(FileTypeEnum srcFileType) {
        this.srcFileType = srcFileType;
    }

    public FileTypeEnum getSrcFileType() {
        return srcFileType;
    }
}
