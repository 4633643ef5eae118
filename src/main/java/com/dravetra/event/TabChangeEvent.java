package com.dravetra.event;

/**
 * Posted when the pager moves to another tab, with that tab's title and position.
 */
public class TabChangeEvent {

    String title;
    int position;

    public TabChangeEvent(String title, int position) {
        this.title = title;
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public int getPosition() {
        return position;
    }
}
