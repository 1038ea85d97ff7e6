package com.cylanex.manager.services.annotation;

import com.cylanex.manager.db.annotation.Column;
import com.cylanex.manager.db.annotation.IsId;

/**
 * One part of a message that arrives in parts.
 */
public class JParts implements KeepMe {
    @Column
    @IsId
    public String id;
    @Column
    @IsId
    public int part;
    @Column
    public String data;
}
