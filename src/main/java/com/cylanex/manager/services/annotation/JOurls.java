package com.cylanex.manager.services.annotation;

import com.cylanex.manager.db.annotation.Column;
import com.cylanex.manager.db.annotation.IsId;
import com.cylanex.manager.db.annotation.JsonName;
import com.cylanex.manager.db.annotation.JsonNameNew;
import com.google.gson.annotations.Expose;

/**
 * A host the server moved: requests to host go to url instead (JwebRank.getCompleateUrl).
 */
public class JOurls implements KeepMe {
    @Column
    @IsId
    @JsonName("host")
    @JsonNameNew("a")
    @Expose
    public String host;
    @Column
    @JsonName("url")
    @JsonNameNew("b")
    @Expose
    public String url;
}
