/*
 * One menu entry that Gson reads from the config's MenuItems array, with each field bound to the
 * JSON key in its @SerializedName; the fixed serialVersionUID keeps serialized forms compatible
 * while the fields stay the same.
 */
package com.sydavia.corporatetraining;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MMAMenuItem implements Serializable {
    private static final long serialVersionUID = -4566236340377475812L;
    @Expose
    @SerializedName("menuId")
    public String menuId;
    /**
     * Looked up in Config.guids to choose an action id; null means a plain page entry.
     */
    @Expose
    @SerializedName("moduleId")
    public String moduleId;
    @Expose
    @SerializedName("order")
    public int order;
    @Expose
    @SerializedName("title")
    public String title;
    /**
     * Hidden entries are skipped by Config.prepareMenu and Config.getMenuItem.
     */
    @Expose
    @SerializedName("hide")
    public boolean hide;
    @Expose
    @SerializedName("url")
    public String url;
    @Expose
    @SerializedName("externalLink")
    public boolean externalLink;
    @Expose
    @SerializedName("iconId")
    public String iconId;
    @Expose
    @SerializedName("OriginalUrl")
    public String originalUrl;
}
