package com.adobe.connect.core.models.impl;

/**
 * One item of the event carousel.
 */
public class Slide {

    /** Unique id of the slide; EventCarousel rewrites it to keep names unique. */
    public String name;

    private final String title;
    private final String description;
    private final String image;
    private final String link;
    private final String beginDate;
    private final String endDate;
    /**
     * Unlike the final fields, this is set after construction. It stays null until setTimeZoneTime
     * is called.
     */
    private String timeZoneTime;
    /**
     * This is false until setHasImage(true) is called, even when image is set.
     */
    private boolean hasImage;

    /**
     * @param title the event name
     * @param description the brief info, null for sample slides
     * @param image the banner URL
     * @param name the slide id
     * @param link the landing page URL, null for sample slides
     * @param beginDate the begin date as ISO string
     * @param endDate the end date as ISO string
     */
    public Slide(String title, String description, String image, String name, String link, String beginDate, String endDate) {
        // Nothing is checked or copied. description and link are null for sample slides, so
        // callers must allow for that.
        this.title = title;
        this.description = description;
        this.image = image;
        this.name = name;
        this.link = link;
        this.beginDate = beginDate;
        this.endDate = endDate;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImage() {
        return image;
    }

    public String getLink() {
        return link;
    }

    public String getBeginDate() {
        return beginDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getTimeZoneTime() {
        return timeZoneTime;
    }

    /**
     * @param timeZoneTime the localized time range of the event
     */
    public void setTimeZoneTime(String timeZoneTime) {
        this.timeZoneTime = timeZoneTime;
    }

    /**
     * Because the field is named hasImage, the bean property read through this getter is
     * "hasImage".
     */
    public boolean isHasImage() {
        return hasImage;
    }

    public void setHasImage(boolean hasImage) {
        this.hasImage = hasImage;
    }
}
