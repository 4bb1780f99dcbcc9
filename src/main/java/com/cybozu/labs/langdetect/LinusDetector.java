package com.cybozu.labs.langdetect;

import java.util.ArrayList;

/**
 * One detection of the served langdetect's Detector, for one notification's text.
 */
public class LinusDetector {
    private final Detector detector;

    /**
     * Package-private; outside this package, instances come from LinusDetectorFactory.create,
     * which loads the profiles first.
     */
    LinusDetector(Detector detector) {
        this.detector = detector;
    }

    public void append(String text) {
        detector.append(text);
    }

    /** Most probable language first; throws on text with no letters. */
    public ArrayList<Language> getProbabilities() throws LangDetectException {
        return detector.getProbabilities();
    }
}
