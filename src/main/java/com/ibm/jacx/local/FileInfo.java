package com.ibm.jacx.local;

/**
 * One file as an ls -l line describes it; filled by AbstractLocalCollector.getListFileInfo.
 */
public class FileInfo {

    private String permissions;
    private String numHdLinks;
    private String owner;
    private String group;
    private String size;
    /**
     * The three timestamp tokens of the ls line (month, day, time or year), space separated.
     */
    private StringBuffer timestamp = new StringBuffer();
    private String filePath;
    /**
     * The path the caller passed when it differs from the canonical filePath, else null.
     */
    private String linkPath;

    public void setPermissions(String permissions) { this.permissions = permissions; }

    public void setNumHdLinks(String numHdLinks) { this.numHdLinks = numHdLinks; }

    public void setOwner(String owner) { this.owner = owner; }

    public void setGroup(String group) { this.group = group; }

    public void setSize(String size) { this.size = size; }

    public void appendToTimestamp(String token) {
        if (timestamp.length() > 0) timestamp.append(" ");
        timestamp.append(token);
    }

    public void setFilePath(String filePath) { this.filePath = filePath; }

    public void setLinkPath(String linkPath) { this.linkPath = linkPath; }

    public String toString() {
        return permissions + " " + numHdLinks + " " + owner + " " + group + " " + size + " "
                + timestamp + " " + filePath + (linkPath == null ? "" : " (given as " + linkPath + ")");
    }
}
