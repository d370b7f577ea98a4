/*
 * Reads /system/build.prop into a Properties map once, when newInstance runs, and answers every
 * lookup from that snapshot, so later changes to the file are not seen.
 */
package com.jalrodex.business.service.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The system build properties, read from /system/build.prop.
 */
public class BuildProperties {

    private final Properties properties = new Properties();

    /**
     * The stream is closed in finally even when load throws; the IOException then reaches
     * newInstance's caller.
     */
    private BuildProperties() throws IOException {
        InputStream in = new FileInputStream(new File("/system/build.prop"));
        try {
            properties.load(in);
        } finally {
            in.close();
        }
    }

    /**
     * Throws IOException when build.prop cannot be read.
     */
    public static BuildProperties newInstance() throws IOException {
        return new BuildProperties();
    }

    public String getProperty(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }
}
