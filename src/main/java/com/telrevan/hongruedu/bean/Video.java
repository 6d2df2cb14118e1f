/*
 * Plain holder for one video entry with three string fields: id, title and video. The implicit
 * no-argument constructor and the setters let it be filled field by field.
 */
package com.telrevan.hongruedu.bean;

/**
 * Use:视频列表项（getVideo 接口）
 */
public class Video {

    private String id;
    private String title;
    private String video;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getVideo() {
        return video;
    }

    public void setVideo(String video) {
        this.video = video;
    }
}
