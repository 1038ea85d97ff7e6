/*
 * Holds one mutable static integer shared across the app, starting at 1.
 */
package com.cylanex.communication;

import com.cylanex.manager.services.annotation.KeepMe;

public class MyType implements KeepMe {
    public static int myType = 1;
}
