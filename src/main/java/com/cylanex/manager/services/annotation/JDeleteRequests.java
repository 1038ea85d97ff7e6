package com.cylanex.manager.services.annotation;

import com.cylanex.manager.db.annotation.Column;
import com.cylanex.manager.db.annotation.IsId;
import com.cylanex.manager.db.annotation.JsonName;
import com.cylanex.manager.db.annotation.JsonNameNew;
import com.google.gson.annotations.Expose;

/**
 * A server's request to delete ad id: copies of that ad sent before sent_time are not saved
 * until expire_date.
 */
public class JDeleteRequests implements KeepMe {
    @Column
    @IsId
    @JsonName("id")
    @JsonNameNew("a")
    @Expose
    public long id;
    @Column
    @JsonName("sent_time")
    @JsonNameNew("s")
    @Expose
    public long sent_time;
    @Column
    @JsonName("expire_date")
    @JsonNameNew("b")
    @Expose
    public String expire_date;
}
