package com.tormerio.commons.utils;

/**
 * Stand-in for the maker's app framework bundle that goes with a notification; nothing reads it.
 */
public class HSBundle {
}
