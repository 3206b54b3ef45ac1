package com.quavora.z1.core.base;

/**
 * Stand-in for the platform's com.quavora.z1.core: the base of its web controllers.
 */
public abstract class BaseController {
}
