package app.evvidex.code.keyboard;

import java.util.ArrayList;

/**
 * Root of a keyboard layout: rows of buttons plus a background colour.
 */
public class KeyboardModel {
    /**
     * Direction constants, presumably matched against the int direction fields of rows and
     * buttons.
     */
    public static final int Rtl = 2;
    public static final int Ltl = 1;
    public ArrayList<KeyboardRowModel> rows;
    public String backgroundColor;
}
