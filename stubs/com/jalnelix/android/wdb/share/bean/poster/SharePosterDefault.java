// Stand-in for the buyer app's share library: a poster of the default template (its image).
package com.jalnelix.android.wdb.share.bean.poster;

public class SharePosterDefault {

    public int postType;
    public DefaultTemplateBean content;

    public static class DefaultTemplateBean {
        public String img;
    }
}
