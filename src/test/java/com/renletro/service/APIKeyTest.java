/*
 * Runs APIKey.main with System.out captured and checks that the printed key decodes to the
 * requested number of bytes.
 */
package com.renletro.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.renletro.service.utils.APIKey;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Base64;

import org.junit.jupiter.api.Test;

/**
 * APIKey's command line: one random Base64 key a run.
 */
class APIKeyTest {

    private static String run(String... args) {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush pushes printed lines into the buffer; the finally block restores System.out
        // even when main throws.
        System.setOut(new PrintStream(printed, true));
        try {
            APIKey.main(args);
        } finally {
            System.setOut(out);
        }
        return printed.toString().trim();
    }

    @Test
    void printsA48ByteKeyOrAsManyBytesAsAsked() {
        String first = run();
        assertEquals(48, Base64.getDecoder().decode(first).length);
        // 48 bytes encode to 48 / 3 * 4 = 64 Base64 characters with no padding.
        assertEquals(64, first.length());
        assertEquals(16, Base64.getDecoder().decode(run("16")).length);
        // random: two runs never print the same key
        assertNotEquals(first, run());
    }
}
