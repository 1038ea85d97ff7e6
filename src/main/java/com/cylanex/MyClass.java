/*
 * Declares an empty public class with no fields or methods.
 */
package com.cylanex;

public class MyClass {}
