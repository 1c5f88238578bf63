/*
 * Part of the stand-in for the realm server (see StubRealmServer), which can't be had: the
 * selectors that filter subscriptions, iterators, purges and joins by the properties of an event.
 * A selector compares a property with a number or a quoted string (=, <>, <, >, <=, >=), and joins
 * such comparisons with AND, OR, NOT and parentheses. A property the event lacks, or one of
 * another kind than the value, compares false.
 */
package stubs.realm;

import com.zalvavio.foundation.base.EventDictionary;
import com.zalvavio.nirvana.base.PublishEvent;

import java.util.ArrayList;
import java.util.List;

final class Selector
{
    /** A parsed selector */
    interface Test
    {
        boolean on(EventDictionary properties);
    }

    private final List<String> tokens = new ArrayList<>();
    private int at;

    /**
     * The test for a selector, or null for none (null or blank).
     *
     * @throws IllegalArgumentException when the selector cannot be parsed
     */
    static Test parse(String text)
    {
        if (text == null || text.trim().isEmpty())
        {
            return null;
        }
        Selector s = new Selector(text);
        Test t = s.or();
        if (s.at < s.tokens.size())
        {
            throw new IllegalArgumentException("Unexpected '" + s.tokens.get(s.at) + "' in selector: " + text);
        }
        return t;
    }

    /** Whether the event passes the test; no test passes everything */
    static boolean matches(Test t, PublishEvent e)
    {
        return t == null || t.on(e.getHeader());
    }

    /** Splits the text into names, numbers, 'strings' (kept with the opening quote), operators and parentheses */
    private Selector(String text)
    {
        int n = text.length();
        for (int i = 0; i < n; )
        {
            char c = text.charAt(i);
            int start = i;
            if (Character.isWhitespace(c))
            {
                i++;
                continue;
            }
            if (c == '\'')
            {
                StringBuilder b = new StringBuilder("'");
                for (i++; ; i++)
                {
                    if (i >= n)
                    {
                        throw new IllegalArgumentException("Unclosed string in selector: " + text);
                    }
                    if (text.charAt(i) == '\'' && (i + 1 >= n || text.charAt(i + 1) != '\''))
                    {
                        break;
                    }
                    if (text.charAt(i) == '\'')
                    {
                        i++;
                    }
                    b.append(text.charAt(i));
                }
                tokens.add(b.toString());
                i++;
                continue;
            }
            if (c == '<' || c == '>')
            {
                i++;
                if (i < n && (text.charAt(i) == '=' || c == '<' && text.charAt(i) == '>'))
                {
                    i++;
                }
            }
            else if (c == '=' || c == '(' || c == ')')
            {
                i++;
            }
            else if (Character.isLetterOrDigit(c) || "_$.-+".indexOf(c) >= 0)
            {
                for (i++; i < n && (Character.isLetterOrDigit(text.charAt(i)) || "_$.".indexOf(text.charAt(i)) >= 0); i++)
                {
                }
            }
            else
            {
                throw new IllegalArgumentException("Unexpected '" + c + "' in selector: " + text);
            }
            tokens.add(text.substring(start, i));
        }
    }

    private String next()
    {
        if (at >= tokens.size())
        {
            throw new IllegalArgumentException("Selector ends too soon");
        }
        return tokens.get(at++);
    }

    private boolean take(String word)
    {
        if (at < tokens.size() && tokens.get(at).equalsIgnoreCase(word))
        {
            at++;
            return true;
        }
        return false;
    }

    private Test or()
    {
        Test left = and();
        while (take("OR"))
        {
            Test a = left, b = and();
            left = p -> a.on(p) || b.on(p);
        }
        return left;
    }

    private Test and()
    {
        Test left = not();
        while (take("AND"))
        {
            Test a = left, b = not();
            left = p -> a.on(p) && b.on(p);
        }
        return left;
    }

    private Test not()
    {
        if (take("NOT"))
        {
            Test t = not();
            return p -> !t.on(p);
        }
        if (take("("))
        {
            Test t = or();
            if (!take(")"))
            {
                throw new IllegalArgumentException("Missing ')' in selector");
            }
            return t;
        }
        return comparison();
    }

    private Test comparison()
    {
        String name = next();
        if (!Character.isLetter(name.charAt(0)) && name.charAt(0) != '_' && name.charAt(0) != '$'
                || name.equalsIgnoreCase("AND") || name.equalsIgnoreCase("OR") || name.equalsIgnoreCase("NOT"))
        {
            throw new IllegalArgumentException("Property name expected, not '" + name + "'");
        }
        String op = next();
        if (!List.of("=", "<>", "<", ">", "<=", ">=").contains(op))
        {
            throw new IllegalArgumentException("Comparison expected after " + name + ", not '" + op + "'");
        }
        String value = next();
        if (value.startsWith("'"))
        {
            String text = value.substring(1);
            return p -> {
                Object o = p == null ? null : p.get(name);
                return o instanceof String && holds(op, ((String) o).compareTo(text));
            };
        }
        double number;
        try
        {
            number = Double.parseDouble(value);
        }
        catch (NumberFormatException e)
        {
            throw new IllegalArgumentException("Number or quoted string expected after " + name + " " + op + ", not '" + value + "'");
        }
        return p -> {
            Object o = p == null ? null : p.get(name);
            return o instanceof Number && holds(op, Double.compare(((Number) o).doubleValue(), number));
        };
    }

    private static boolean holds(String op, int c)
    {
        switch (op)
        {
            case "=":
                return c == 0;
            case "<>":
                return c != 0;
            case "<":
                return c < 0;
            case ">":
                return c > 0;
            case "<=":
                return c <= 0;
            default:
                return c >= 0;
        }
    }
}
