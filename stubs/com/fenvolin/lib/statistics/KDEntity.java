// Stand-in for the maker's statistics library: the ids that identify this install (cuid) and session (suid).
package com.fenvolin.lib.statistics;

public class KDEntity {

    public String cuid;
    public String suid;
}
