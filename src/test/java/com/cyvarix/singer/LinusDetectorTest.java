/*
 * Runs detection through LinusDetectorFactory: sentences in French, German and English must rank
 * their language first, and digits with punctuation alone must make getProbabilities() throw.
 */
package com.cyvarix.singer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.cybozu.labs.langdetect.LangDetectException;
import com.cybozu.labs.langdetect.LinusDetector;
import com.cybozu.labs.langdetect.LinusDetectorFactory;

import org.junit.Test;

public class LinusDetectorTest {
    /**
     * Takes a fresh detector per call so texts never mix, and returns the language code ranked
     * first.
     */
    private static String detect(String text) throws LangDetectException {
        LinusDetector detector = LinusDetectorFactory.create();
        detector.append(text);
        return detector.getProbabilities().get(0).lang;
    }

    @Test
    public void detectsTheLanguageAndThrowsOnTextWithoutLetters() throws LangDetectException {
        assertEquals("fr", detect("Bonjour, nous arrivons demain matin à la gare avec les enfants."));
        assertEquals("de", detect("Guten Morgen, wir kommen morgen früh mit den Kindern am Bahnhof an."));
        assertEquals("en", detect("Good morning, we will arrive at the station tomorrow with the children."));
        // Without letters there is nothing to score, hence the exception.
        assertThrows(LangDetectException.class, () -> detect("12:30 !!! 45"));
    }
}
