/*
 * Describes one dialog button parsed from server JSON and stored as columns: its title, its icon,
 * the intent it fires, and its kind from the TYPE_ constants.
 */
package com.cylanex.manager.services.annotation;

import com.cylanex.manager.db.annotation.Column;
import com.cylanex.manager.db.annotation.JsonName;
import com.cylanex.manager.db.annotation.JsonNameNew;
import com.google.gson.annotations.Expose;

public class JButton implements Comparable,KeepMe {
    public static final int TYPE_POSETIVE=0;
    public static final int TYPE_SECOND_POSETIVE=1;
    public static final int TYPE_NEGATIVE=2;
    @Column
    @JsonName("title")
    @com.cylanex.manager.db.annotation.JsonNameNew("b")
    @Expose
    public String title;
    @Column
    @JsonName("icon")
    @com.cylanex.manager.db.annotation.JsonNameNew("c")
    @Expose
    public String icon;
    @Column
    @JsonName("intent_info")
    @com.cylanex.manager.db.annotation.JsonNameNew("a")
    @Expose
    public JIntent intent_info;
    @Column
    @JsonName("type")
    @com.cylanex.manager.db.annotation.JsonNameNew("d")
    @Expose
    public int type=0;

    public JButton(){

    }
    /**
     * Returns the other button's type minus this one's, which sorts higher types first: NEGATIVE
     * (2), then SECOND_POSETIVE (1), then POSETIVE (0). Null or a non-button compares as equal.
     */
    @Override
    public int compareTo(Object o) {
        if(o==null){
            return 0;
        }
        if(o instanceof JButton){
            return ((JButton)o).type-type;
        }
        return 0;
    }
}
