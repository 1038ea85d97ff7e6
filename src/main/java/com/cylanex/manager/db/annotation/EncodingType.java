package com.cylanex.manager.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface EncodingType {


    public abstract int type();

    /**
     * Interface constants are implicitly public static final, so this stays 1.
     */
    public static int TYPE_BASE_64 = 1;


}
