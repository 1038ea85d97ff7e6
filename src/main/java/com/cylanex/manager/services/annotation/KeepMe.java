package com.cylanex.manager.services.annotation;

/**
 * Marks a class whose members are read by name (reflection, Gson, the database mapper), so that
 * they are kept as they are written.
 */
public interface KeepMe {
}
