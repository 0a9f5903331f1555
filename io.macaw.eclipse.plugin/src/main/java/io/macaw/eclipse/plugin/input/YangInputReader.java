package io.macaw.eclipse.plugin.input;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 *
 * YANG model information reader
 * 
 *
 */
class YangInputReader implements IInputSourceReader {

    private String yangFileContents;

    public YangInputReader(final String yangFileContents) throws FileNotFoundException {
        this.yangFileContents = yangFileContents;
    }

    @Override
    public String getModulePrefix() throws IOException {
        // Takes the first line that contains "prefix" anywhere and returns the text inside its
        // first pair of double quotes, or else the text after the keyword without semicolons. For
        // example, prefix "mc"; and prefix mc; both give mc.
        final Pattern p = Pattern.compile(".*prefix.*");
        final String match = matchPattern(p);
        if (match != null) {
            return match.contains("\"") ? match.split("\"")[1] : match.split("prefix")[1].trim().replace(";", "");
        }
        return null;
    }

    @Override
    public String getDescription() throws IOException {
        final Pattern p = Pattern.compile(".*description.*");
        final String match = matchPattern(p);
        if (match != null) {
            // When the keyword stands alone, the quoted text starts on a following line.
            final String text = match.contains("\"") ? match
                    : this.yangFileContents.substring(this.yangFileContents.indexOf(match));
            return text.split("\"")[1];
        }
        return null;
    }

    @Override
    public String getVersion() throws IOException {
        // Takes the text after the keyword, trimmed and without semicolons. For example,
        // yang-version 1.1; gives 1.1.
        final Pattern p = Pattern.compile(".*yang-version.*");
        String match = matchPattern(p);
        if (match != null) {
            match = match.split("yang-version")[1];
            return match.trim().replace(";", "");
        }
        return null;
    }

    @Override
    public String getNamespace() throws IOException {
        final Pattern p = Pattern.compile(".*namespace.*");
        final String match = matchPattern(p);
        if (match != null) {
            return match.contains("\"") ? match.split("\"")[1] : match.split("namespace")[1].trim().replace(";", "");
        }
        return null;
    }

    private String matchPattern(final Pattern p) throws IOException {
        String match = null;
        try (final BufferedReader reader = new BufferedReader(new StringReader(this.yangFileContents))) {
            try (Stream<String> lines = reader.lines()) {
                // matches needs the whole line, hence the leading and trailing .*. group() returns
                // the entire first matching line. Lines are checked in file order.
                final Optional<Matcher> firstMatch = lines.map(line -> p.matcher(line)).filter(Matcher::matches).findFirst();
                if (firstMatch != null && firstMatch.isPresent()) {
                    match = firstMatch.get().group();
                }
            }
        }
        return match;
    }

}
