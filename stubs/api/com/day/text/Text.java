/*
 * Stand-in for the content host's text utility.
 */
package com.day.text;

public class Text {

    public static String getName(String path) {
        return org.apache.jackrabbit.util.Text.getName(path);
    }
}
