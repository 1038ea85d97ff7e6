/*
 * Holds one crash report row, keyed by a string id, with a description, a class name, a stack
 * trace and a was_send flag. It renders itself as JSON for display or sending.
 */
package com.cylanex.manager.services.annotation;

import com.cylanex.manager.db.annotation.Column;
import com.cylanex.manager.db.annotation.IsId;
import com.cylanex.manager.db.annotation.JsonName;
import com.cylanex.manager.db.annotation.JsonNameNew;
import com.google.gson.Gson;
import com.google.gson.annotations.Expose;

public class JCrashs implements KeepMe {
    @Column
    @JsonName("explain")
    @com.cylanex.manager.db.annotation.JsonNameNew("b")
    @Expose
    public String explain;
    @Column
    @JsonName("clazz")
    @com.cylanex.manager.db.annotation.JsonNameNew("c")
    @Expose
    public String clazz;
    @Column
    @IsId
    @JsonName("id")
    @com.cylanex.manager.db.annotation.JsonNameNew("a")
    @Expose
    public String id;
    @Column
    @JsonName("was_send")
    @com.cylanex.manager.db.annotation.JsonNameNew("e")
    @Expose
    public int was_send;
    @Column
    @JsonName("stack_trace")
    @com.cylanex.manager.db.annotation.JsonNameNew("d")
    @Expose
    public String stack_trace;

    @Override
    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
