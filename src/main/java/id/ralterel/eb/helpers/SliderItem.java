package id.ralterel.eb.helpers;

import java.io.Serializable;

/**
 * One slide of the launch slideshow; Serializable because the list travels in a Bundle.
 */
public class SliderItem implements Serializable {
    private String description;
    private String imageUrl;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
