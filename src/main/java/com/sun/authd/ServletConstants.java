package com.sun.authd;

/**
 * Marker for the authd servlets.
 */
public interface ServletConstants {
}
