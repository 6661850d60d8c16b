package app.evvidex.code.fragments.adapters;

/**
 * One introduction slide: a drawable resource id, a title and a description.
 */
public class IntroductionSlideModel {
    public int image;
    public String title;
    public String description;

    public IntroductionSlideModel(int image, String title, String description) {
        this.image = image;
        this.title = title;
        this.description = description;
    }
}
