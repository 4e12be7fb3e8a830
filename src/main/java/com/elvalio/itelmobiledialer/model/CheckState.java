/*
 * Holds a text label together with whether it is checked.
 */
package com.elvalio.itelmobiledialer.model;

public class CheckState {
    public boolean isChecked;
    public String text;
}
