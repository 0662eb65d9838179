/*
 * Declares a public class in the utils package with no fields or methods.
 */
package me.galvedex.utils;

public class APIHelper {
}
