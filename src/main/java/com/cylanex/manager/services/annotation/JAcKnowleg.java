package com.cylanex.manager.services.annotation;

import com.cylanex.manager.db.annotation.Column;
import com.cylanex.manager.db.annotation.IsId;
import com.cylanex.manager.db.annotation.JsonName;
import com.cylanex.manager.db.annotation.JsonNameNew;
import com.google.gson.annotations.Expose;

/**
 * Each field has a word key and a one-letter key; id alone is marked IsId.
 */
public class JAcKnowleg implements KeepMe {


    @JsonName("id")
    @JsonNameNew("a")
    @Column
    @IsId
    @Expose
    public int id;

    @JsonName("expireDate")
    @JsonNameNew("d")
    @Column
    @Expose
    public String expireDate;
    @JsonName("type")
    @JsonNameNew("b")
    @Column
    @Expose
    public int type;
    @JsonName("server")
    @JsonNameNew("c")
    @Column
    @Expose
    public String server;


}
