package com.brarovik.fuyou.app;

/**
 * Package-private and empty; declares no fields, methods or constructors.
 */
class MenuPlaceholder { }
