package maria.ws.annotations.calculation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Splits a formula into tokens: identifiers, numbers, the operators + - * / and parentheses. The
 * text is read in the platform default charset, the one its callers encode it with.
 */
public class Scanner {

    /**
     * Kinds of token.
     */
    public enum Kind {
        Identifier, Number, Plus, Minus, Times, Divide, LeftParenthesis, RightParenthesis, End, Invalid
    }

    /**
     * A token: its kind, its text and its position.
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
     * @param stream the formula text
     */
    public Scanner(InputStream stream) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // If reading fails, text keeps its initial value, so the first Scan gives End.
            stream.transferTo(bytes);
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
        // Whitespace only separates tokens, so "a b" is two identifiers.
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
            pos++;
        int start = pos;
        // pos stays at the end, so every later call also gives End.
        if (pos >= text.length())
            return new Token(Kind.End, "", start);

        char c = text.charAt(pos);
        // An identifier starts with a letter or underscore and may hold digits after that. "x1" is
        // one identifier, while "1x" is the number 1 followed by the identifier x.
        if (Character.isLetter(c) || c == '_') {
            while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_'))
                pos++;
            return new Token(Kind.Identifier, text.substring(start, pos), start);
        }
        if (Character.isDigit(c)) {
            while (pos < text.length() && Character.isDigit(text.charAt(pos)))
                pos++;
            // A dot is taken only with a digit after it. "3.5" is one number, while "3." and ".5"
            // leave the dot as an Invalid token. There is no sign or exponent, and a leading "-"
            // is a separate Minus token.
            if (pos + 1 < text.length() && text.charAt(pos) == '.' && Character.isDigit(text.charAt(pos + 1))) {
                pos++;
                while (pos < text.length() && Character.isDigit(text.charAt(pos)))
                    pos++;
            }
            return new Token(Kind.Number, text.substring(start, pos), start);
        }
        // Every other character is a token of its own, so an unknown character becomes Invalid and
        // the parser reports it.
        pos++;
        switch (c) {
            case '+':
                return new Token(Kind.Plus, "+", start);
            case '-':
                return new Token(Kind.Minus, "-", start);
            case '*':
                return new Token(Kind.Times, "*", start);
            case '/':
                return new Token(Kind.Divide, "/", start);
            case '(':
                return new Token(Kind.LeftParenthesis, "(", start);
            case ')':
                return new Token(Kind.RightParenthesis, ")", start);
            default:
                return new Token(Kind.Invalid, String.valueOf(c), start);
        }
    }
}
