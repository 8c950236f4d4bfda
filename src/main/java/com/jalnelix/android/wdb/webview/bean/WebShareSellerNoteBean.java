/*
 * Serializable holder of share parameters, all public and mutable. Only the boolean and
 * momentsMode get explicit defaults, false and 0; type is a boxed Integer and, like the strings
 * and scene list, starts null.
 */
package com.jalnelix.android.wdb.webview.bean;

import java.io.Serializable;
import java.util.List;

public class WebShareSellerNoteBean implements Serializable {

    /**
     * 类型
     */
    public Integer type;
    public String content;
    public String content_ext;
    public String src;
    public String title;
    public String cmd;
    public String url;
    public List<Integer> scene;
    public String miniId;
    public String miniPath;
    public boolean miniWithShareTicket = false;
    public int momentsMode = 0;

    /**
     * Builds a debug string of every field. Strings are wrapped in single quotes even when null,
     * so an unset content prints as content='null', and scene uses the list's own toString.
     */
    @Override
    public String toString() {
        return "WebShareSellerNoteBean{" +
                "type=" + type +
                ", content='" + content + '\'' +
                ", content_ext='" + content_ext + '\'' +
                ", src='" + src + '\'' +
                ", title='" + title + '\'' +
                ", cmd='" + cmd + '\'' +
                ", url='" + url + '\'' +
                ", scene=" + scene +
                ", miniId='" + miniId + '\'' +
                ", miniPath='" + miniPath + '\'' +
                ", miniWithShareTicket=" + miniWithShareTicket +
                ", momentsMode=" + momentsMode +
                '}';
    }
}
