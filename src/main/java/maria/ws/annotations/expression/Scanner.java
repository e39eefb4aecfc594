package maria.ws.annotations.expression;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Splits a condition into tokens: identifiers, literals (numbers, quoted strings, true and false),
 * the comparison operators = == != &lt;&gt; &lt; &gt; &lt;= &gt;=, the logical operators and, or,
 * not (also written &amp;&amp;, ||, !) and parentheses. The text is read in the platform default
 * charset, the one its callers encode it with.
 */
public class Scanner {

    /**
     * Kinds of token.
     */
    public enum Kind {
        Identifier, Literal, Comparison, And, Or, Not, LeftParenthesis, RightParenthesis, End, Invalid
    }

    /**
     * A token: its kind, its text (a literal string without its quotes) and its position.
     */
    public static class Token {

        /** The kind of the token. */
        public final Kind kind;

        /** The text of the token. */
        public final String val;

        /** The position of the token's first character in the text. */
        public final int pos;

        Token(Kind kind, String val, int pos) {
            this.kind = kind;
            this.val = val;
            this.pos = pos;
        }
    }

    private String text = "";

    private int pos = 0;

    /**
     * Creates a scanner over the whole content of a stream.
     * @param stream the condition text
     */
    public Scanner(InputStream stream) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            stream.transferTo(bytes);
            // If reading fails, text keeps its initial value, so the first Scan gives End.
            text = bytes.toString(Charset.defaultCharset());
        } catch (IOException ex) {
            Logger.getLogger(Scanner.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Reads the next token; at the end of the text it gives End tokens.
     * @return the next token
     */
    public Token Scan() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
            pos++;
        int start = pos;
        if (pos >= text.length())
            return new Token(Kind.End, "", start);

        char c = text.charAt(pos);
        // Keywords match case-insensitively, so "AND", "Or" and "NOT" are operators. No identifier
        // can be named and, or, not, true or false.
        if (Character.isLetter(c) || c == '_') {
            while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_'))
                pos++;
            String word = text.substring(start, pos);
            if (word.equalsIgnoreCase("and"))
                return new Token(Kind.And, word, start);
            if (word.equalsIgnoreCase("or"))
                return new Token(Kind.Or, word, start);
            if (word.equalsIgnoreCase("not"))
                return new Token(Kind.Not, word, start);
            // Lower-cased, so "TRUE" and "true" give the same data value.
            if (word.equalsIgnoreCase("true") || word.equalsIgnoreCase("false"))
                return new Token(Kind.Literal, word.toLowerCase(), start);
            return new Token(Kind.Identifier, word, start);
        }
        if (Character.isDigit(c)) {
            while (pos < text.length() && Character.isDigit(text.charAt(pos)))
                pos++;
            // A dot is taken only with a digit after it. "2.5" is one literal, and "2." leaves the
            // dot as Invalid.
            if (pos + 1 < text.length() && text.charAt(pos) == '.' && Character.isDigit(text.charAt(pos + 1))) {
                pos++;
                while (pos < text.length() && Character.isDigit(text.charAt(pos)))
                    pos++;
            }
            return new Token(Kind.Literal, text.substring(start, pos), start);
        }
        // A string ends at the next quote of the same kind, with no escapes, and a quote of the
        // other kind inside is kept. The token text drops the quotes.
        if (c == '"' || c == '\'') {
            int end = text.indexOf(c, pos + 1);
            // An unclosed quote makes the rest of the text one Invalid token, so the parser fails
            // there instead of reading what follows as tokens.
            if (end < 0) {
                pos = text.length();
                return new Token(Kind.Invalid, text.substring(start), start);
            }
            pos = end + 1;
            return new Token(Kind.Literal, text.substring(start + 1, end), start);
        }

        // Two-character operators are tried first, so "<=" is not read as "<" then "=", and "!="
        // is not read as Not then "=". At the last character the substring is just one character
        // long.
        String two = text.substring(pos, Math.min(pos + 2, text.length()));
        switch (two) {
            case "==": case "!=": case "<>": case "<=": case ">=":
                pos += 2;
                return new Token(Kind.Comparison, two, start);
            case "&&":
                pos += 2;
                return new Token(Kind.And, two, start);
            case "||":
                pos += 2;
                return new Token(Kind.Or, two, start);
        }
        // A single "&" or "|" falls through to Invalid; only the doubled forms are operators.
        pos++;
        switch (c) {
            case '=': case '<': case '>':
                return new Token(Kind.Comparison, String.valueOf(c), start);
            case '!':
                return new Token(Kind.Not, "!", start);
            case '(':
                return new Token(Kind.LeftParenthesis, "(", start);
            case ')':
                return new Token(Kind.RightParenthesis, ")", start);
            default:
                return new Token(Kind.Invalid, String.valueOf(c), start);
        }
    }
}
