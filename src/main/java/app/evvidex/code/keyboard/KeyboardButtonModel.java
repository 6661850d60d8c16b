/*
 * Data holder for one keyboard button: label, text styling, colours and ordering, with padding,
 * margin, size and corner radius defaulting to zero.
 */
package app.evvidex.code.keyboard;

public class KeyboardButtonModel {
    public String id;
    public String text;
    public int textSize;
    public int textDirection;
    public String textColor;
    public String backgroundColor;
    public int order;

    public int verticalPadding = 0;
    public int horizontalPadding = 0;
    public int verticalMargin = 0;
    public int horizontalMargin = 0;

    public int width = 0;
    public int height = 0;

    public int radius = 0;
}
