package text;

import java.util.ArrayList;

public abstract class IndentKt {
    /** Drops a blank first and last line and the indent that all non-blank lines share. */
    public static String trimIndent(String text) {
        String[] lines = text.split("\r\n|\n|\r", -1);
        int indent = Integer.MAX_VALUE;
        for (String line : lines) {
            if (line.isBlank()) continue;
            int width = 0;
            while (width < line.length() && Character.isWhitespace(line.charAt(width))) width++;
            indent = Math.min(indent, width);
        }
        if (indent == Integer.MAX_VALUE) indent = 0;
        ArrayList kept = new ArrayList();
        for (int i = 0; i < lines.length; i++) {
            if ((i == 0 || i == lines.length - 1) && lines[i].isBlank()) continue;
            kept.add(lines[i].length() < indent ? "" : lines[i].substring(indent));
        }
        return String.join("\n", kept);
    }
}
