/*
 * Data holder for one keyboard row: its buttons, spacing, colour, order and int direction, with
 * scrolling off and all spacing zero by default.
 */
package app.evvidex.code.keyboard;

import java.util.ArrayList;

public class KeyboardRowModel {
    public ArrayList<KeyboardButtonModel> buttons;
    public boolean isScrollbarEnabled = false;
    public int verticalPadding = 0;
    public int horizontalPadding = 0;
    public int verticalMargin = 0;
    public int horizontalMargin = 0;
    public String backgroundColor;
    public int order;
    public int direction;
}
