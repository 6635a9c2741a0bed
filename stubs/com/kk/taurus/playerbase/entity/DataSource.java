// Stand-in for PlayerBase's DataSource, which no registry here serves: the file to play.
package com.kk.taurus.playerbase.entity;

public class DataSource {
    private final String path;
    private String title;

    public DataSource(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
