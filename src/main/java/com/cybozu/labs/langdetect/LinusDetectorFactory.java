/*
 * Loads the language profiles into langdetect's shared DetectorFactory on first use, then wraps a
 * new Detector per call so each text has its own state. Class-level synchronization keeps
 * concurrent first calls from loading twice.
 */
package com.cybozu.labs.langdetect;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Hands out a fresh LinusDetector for each text. The first call loads the language profiles that
 * the served langdetect jar ships as classpath resources.
 */
public class LinusDetectorFactory {
    /**
     * Each name is also the resource path under /profiles/ that is read.
     */
    private static final String LANGUAGES = "af ar bg bn cs da de el en es et fa fi fr gu he hi hr hu id"
            + " it ja kn ko lt lv mk ml mr ne nl no pa pl pt ro ru sk sl so sq sv sw ta te th tl tr uk ur vi"
            + " zh-cn zh-tw";

    public static synchronized LinusDetector create() {
        try {
            // An empty language list means nothing is loaded yet; later calls skip straight to
            // create().
            if (DetectorFactory.getLangList().isEmpty()) {
                List<String> profiles = new ArrayList<>();
                for (String lang : LANGUAGES.split(" ")) {
                    try (InputStream in = LinusDetectorFactory.class.getResourceAsStream("/profiles/" + lang)) {
                        profiles.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    }
                }
                DetectorFactory.loadProfile(profiles);
            }
            return new LinusDetector(DetectorFactory.create());
        } catch (IOException | LangDetectException e) {
            // Checked I/O and detection errors become unchecked, with the cause kept.
            throw new IllegalStateException("Language profiles could not be loaded", e);
        }
    }
}
