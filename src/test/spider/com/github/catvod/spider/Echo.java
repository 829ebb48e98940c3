/*
 * Test spider whose callbacks each return a string naming the call and echoing its arguments, so a
 * caller can check which spider method ran and with what. init stores ext for homeContent to echo.
 * The paged search overload also echoes the page, which tells it apart from the plain one.
 */
package com.github.catvod.spider;

import com.github.catvod.crawler.Spider;

import java.util.HashMap;
import java.util.List;

/** A spider that answers with what it was given. */
public class Echo extends Spider {
    /**
     * Empty until init runs, so homeContent before init ends with an empty ext.
     */
    private String ext = "";

    @Override
    public void init(android.content.Context context, String ext) {
        this.ext = ext;
    }

    @Override
    public String homeContent(boolean filter) {
        return "home " + filter + " " + ext;
    }

    @Override
    public String categoryContent(String tid, String pg, boolean filter, HashMap<String, String> extend) {
        // Only the area entry of extend is echoed.
        return "category " + tid + " " + pg + " " + extend.get("area");
    }

    @Override
    public String detailContent(List<String> ids) {
        // ids is printed through List.toString.
        return "detail " + ids;
    }

    @Override
    public String searchContent(String key, boolean quick) {
        return "search " + key;
    }

    @Override
    public String searchContent(String key, boolean quick, String pg) {
        return "search " + key + " page " + pg;
    }

    @Override
    public String playerContent(String flag, String id, List<String> vipFlags) {
        return "play " + flag + " " + id;
    }
}
