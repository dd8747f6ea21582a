package com.garletia.analytics.collector.config.model;

/**
 * A file the harvester config asks to write under the agent config path.
 */
public class FileContent {
    private String name;
    private String content;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
