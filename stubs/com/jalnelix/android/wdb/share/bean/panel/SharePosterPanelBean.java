// Stand-in for the buyer app's share library: a share-panel entry showing posters (panelType, and
// its content: the channels "scene", the posters and the page URL).
package com.jalnelix.android.wdb.share.bean.panel;

import com.alibaba.fastjson.JSONArray;

public class SharePosterPanelBean {

    public int panelType;
    public PosterPanel content;

    public static class PosterPanel {
        public String scene;
        public JSONArray postList;
        public String url;
    }
}
