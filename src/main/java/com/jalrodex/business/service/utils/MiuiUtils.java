/*
 * Declares a public class with no members, so it carries no behavior.
 */
package com.jalrodex.business.service.utils;

public class MiuiUtils {
}
