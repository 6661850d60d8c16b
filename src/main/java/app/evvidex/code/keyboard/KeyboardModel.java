package app.evvidex.code.keyboard;

import java.util.ArrayList;

/**
 * Root of a keyboard layout: rows of buttons plus a background colour.
 */
public class KeyboardModel {
    /**
     * Direction constants for the int direction fields of rows and buttons: Ltr is left to right,
     * anything else right to left.
     */
    public static final int Rtl = 2;
    public static final int Ltr = 1;
    public ArrayList<KeyboardRowModel> rows;
    public String backgroundColor;
}
