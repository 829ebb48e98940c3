// Stand-in for the outside catvod spider API (no registry serves it): the base class that every
// jar's spider extends, with only the members SpiderService calls. It answers as a spider that
// has nothing; a jar's spider overrides what it supports.
package com.github.catvod.crawler;

import android.content.Context;

import java.util.HashMap;
import java.util.List;

public abstract class Spider {
    public void init(Context context, String ext) throws Exception {
    }

    public String homeContent(boolean filter) throws Exception {
        return "";
    }

    public String homeVideoContent() throws Exception {
        return "";
    }

    public String categoryContent(String tid, String pg, boolean filter, HashMap<String, String> extend) throws Exception {
        return "";
    }

    public String detailContent(List<String> ids) throws Exception {
        return "";
    }

    public String searchContent(String key, boolean quick) throws Exception {
        return "";
    }

    public String searchContent(String key, boolean quick, String pg) throws Exception {
        return "";
    }

    public String playerContent(String flag, String id, List<String> vipFlags) throws Exception {
        return "";
    }

    public void destroy() {
    }
}
