/*
 * Defaults only. On a poll 470 px wide each value doubles, so itemHeight 40 becomes 80 px and
 * margin 5 becomes 10 px.
 */
package ui;

/**
 * Poll geometry in units of a poll 235 units wide; the views multiply each by their scale.
 */
public class FormParams {
    public float listCornerRadius = 10;
    public float margin = 5;
    public float captionHeight = 30;
    public float itemHeight = 40;
    public float captionTextSize = 14;
    public float textOffsetX = 10;
    public float titleFontSize = 14;
    public float percentFontSize = 14;
    public float itemCornerRadius = 8;
}
