/*
 * Generates API keys by extending Token and rendering its bytes as Base64 text through toChars.
 * main prints the result of next() on a case-sensitive key whose length is the first argument, or
 * 48 when no argument is given.
 */
package com.renletro.service.utils;

import com.renletro.utils.data.Token;
import com.renletro.utils.text.Strings;

public class APIKey extends Token {

    public static void main(final String[] args) {
        int size = DEFAULT_KEY_BYTES;
        if (0 < args.length) {
            // A non-numeric argument makes parseInt throw NumberFormatException before any key is
            // built.
            size = Integer.parseInt(args[0]);
        }
        final  APIKey token = new APIKey(size, true);
        System.out.println(token.next());
    }

    private static final int DEFAULT_KEY_BYTES = 48;

    public APIKey() {
        super(DEFAULT_KEY_BYTES);
    }

    public APIKey(final int defaultLength) {
        super(defaultLength);
    }

    public APIKey(final int defaultLength, final boolean caseSensitive) {
        super(defaultLength, caseSensitive);
    }

    @Override
    protected String toChars(byte[] inputBytes) {
        return Strings.encodeAsBase64(inputBytes);
    }
}
