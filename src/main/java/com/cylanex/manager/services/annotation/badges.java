package com.cylanex.manager.services.annotation;

import com.cylanex.manager.db.annotation.Column;
import com.cylanex.manager.db.annotation.IsId;

/**
 * The launcher badge count of one kind (badgMannager).
 */
public class badges implements KeepMe {
    @Column
    @IsId
    public String kind;
    @Column
    public int value;
}
