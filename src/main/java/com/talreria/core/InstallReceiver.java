/*
 * Declares an empty class with no members or behavior.
 */
package com.talreria.core;

public class InstallReceiver {
}
