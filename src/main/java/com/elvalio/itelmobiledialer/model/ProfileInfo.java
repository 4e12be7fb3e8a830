/*
 * Holds a name and nationality, exposing only the name; the nested builder declares both fields
 * too.
 */
package com.elvalio.itelmobiledialer.model;

public class ProfileInfo {
    private String name;
    private String nationality;

    public final String getName() {
        return name;
    }

    public static final class ProfileInfoBuilder{
        private String name;
        private String nationality;
    }
}
