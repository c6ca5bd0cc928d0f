/*
 * Seven ordered step states, from UNSTARTED to OVER.
 */
package com.brarovik.fuyou.service;

/**
 * Declaration order fixes ordinal() and compareTo(); inserting or reordering constants changes
 * both.
 */
enum StepState {
    UNSTARTED,
    START_SOCK,
    START_PACK,
    ADD_MAC,
    RESUME_SOCK,
    CHECK_MAC,
    OVER;
}
