package dev.melvito.spider;

/** What the player calls on SpiderService once bound. */
interface ISpider {
    int version();
    String call(String jar, String api, String ext, String method, String args);
    void clear();
}
