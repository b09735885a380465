// Stand-in for the crash reporting library's report entity: its parameters (posted as form
// fields) and its attached files by name (posted as parts; the content is given as a string or
// read from a file when the entity is posted).
package com.netease.androidcrashhandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

public class MyPostEntity {
    /** An attached file: its content type and either its text or the file to read. */
    static final class Part {
        final String type;
        final String content;
        final File file;

        Part(String type, String content, File file) {
            this.type = type;
            this.content = content;
            this.file = file;
        }

        byte[] bytes() throws IOException {
            return file != null ? Files.readAllBytes(file.toPath()) : content.getBytes(StandardCharsets.UTF_8);
        }
    }

    private final Map<String, String> params = new LinkedHashMap<>();
    private final Map<String, Part> files = new LinkedHashMap<>();

    public MyPostEntity() {
    }

    /** A copy: changes to it leave {@code other} as it is. */
    public MyPostEntity(MyPostEntity other) {
        params.putAll(other.params);
        files.putAll(other.files);
    }

    public void setParam(String key, String value) {
        params.put(key, value);
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setFile(File file, String name, String type) {
        files.put(name, new Part(type, null, file));
    }

    public void setFile(String content, String name, String type) {
        files.put(name, new Part(type, content, null));
    }

    Map<String, Part> getFiles() {
        return files;
    }
}
