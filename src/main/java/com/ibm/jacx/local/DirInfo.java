package com.ibm.jacx.local;

/**
 * One directory as an ls -ld line describes it; filled by
 * AbstractLocalCollector.getListAllDirInfo. It has no link path.
 */
public class DirInfo extends FileInfo {

    public void setDirPath(String dirPath) { setFilePath(dirPath); }
}
