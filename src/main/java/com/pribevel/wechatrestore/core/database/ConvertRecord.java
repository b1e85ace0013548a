package com.pribevel.wechatrestore.core.database;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

/**
 * One conversion: the file it started from, the ability used and the file it produced.
 */
@Entity
public class ConvertRecord {
    @PrimaryKey(autoGenerate = true)
    public long id;
    public String srcPath;
    public String ability;
    public String destPath;
}
