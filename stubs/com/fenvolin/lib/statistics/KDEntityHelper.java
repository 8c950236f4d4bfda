// Stand-in for the maker's statistics library: the ids are those the analytics stand-in (WDUT) keeps.
package com.fenvolin.lib.statistics;

import android.content.Context;

import com.jalnelix.android.lib.ut.WDUT;

public class KDEntityHelper {

    public static KDEntity getKDEntity(Context context) {
        KDEntity entity = new KDEntity();
        entity.cuid = WDUT.getCUIDSync();
        entity.suid = WDUT.getSUIDSync();
        return entity;
    }
}
