package art.servers.gost.access.utils;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQL {

    /**
     * Returns an empty string for null or blank values so callers can append filters
     * unconditionally. Single quotes are doubled, e.g. O'Neil becomes 'O''Neil'.
     */
    public static String getWhereText(String field, String value) {
        if (value == null) {
            return "";
        }
        if (value.trim().length() == 0) {
            return "";
        }
        return " AND " + field + " = '" + value.replace("'", "''") + "'";
    }

    public static String getWhereLike(String field, String value) {
        if (value == null) {
            return "";
        }
        if (value.trim().length() == 0) {
            return "";
        }
        String result = "(";
        // Comma-separated values, spaces around commas ignored: "a%, b%" yields (f ILIKE 'a%') OR
        // (f ILIKE 'b%'), wrapped in AND (...).
        String[] tokens = value.split("\\s*,\\s*");
        for (int i = 0; i < tokens.length; i++) {
            String token = tokens[i];
            result += "(" + field + " ILIKE " + "'" + token.replace("'", "''") + "')";
            if (i < tokens.length - 1) {
                result += " OR ";
            }
        }
        result = " AND " + result + ")";
        return result;
    }

    public static String getWhereNumberIn(String field, String value) {
        if (value == null) {
            return "";
        }
        if (value.trim().length() == 0) {
            return "";
        }
        String result = "(" + field + " IN (";
        for (String token : value.split("\\s*,\\s*")) {
            // Only numeric tokens go into the statement
            if (!token.matches("[-+]?\\d+(\\.\\d+)?")) {
                continue;
            }
            result += token + ",";
        }
        // No numeric token: no filter, as for a blank value
        if (result.endsWith(" IN (")) {
            return "";
        }
        result = " AND " + result + "))";
        // Removes the trailing comma after the last number: "(f IN (1,2,))" becomes "(f IN
        // (1,2))".
        result = replaceLast(result, ",", "");
        return result;
    }

    public static String getWhereNumberIn(String field, List<Integer> numbers) {
        if (numbers == null) {
            return "";
        }
        if (numbers.size() == 0) {
            return "";
        }
        String result = "(" + field + " IN (";
        for (Integer number : numbers) {
            result += number + ",";
        }
        result = " AND " + result + "))";
        result = replaceLast(result, ",", "");
        return result;
    }

    // A quoted text, a number, a word or a sign, after any spaces
    private static final Pattern TOKEN = Pattern.compile("\\s*(?:'((?:[^']|'')*)'|([-+]?\\d+(?:\\.\\d+)?)|(\\w+)|(<=|>=|<>|!=|[=<>(),]))");

    /**
     * A filter or order text of a request as SQL whose literals are parameters: each quoted text
     * or number becomes ? and its value is appended to values, each word must be one of names
     * (any case), and the signs are comparisons, parentheses and commas. Anything else throws.
     * For example, "plate='1234BCD' AND state IN (0,1)" gives "plate = ? AND state IN ( ? , ? )".
     */
    public static String getParameters(String text, List<String> names, List<String> values) throws Exception {
        text = text.trim();
        Matcher matcher = TOKEN.matcher(text);
        String result = "";
        for (int position = 0; position < text.length(); position = matcher.end()) {
            if (!matcher.find(position) || matcher.start() != position) {
                throw new Exception("Invalid filter");
            }
            if (matcher.group(1) != null || matcher.group(2) != null) {
                values.add(matcher.group(1) != null ? matcher.group(1).replace("''", "'") : matcher.group(2));
                result += " ?";
            } else if (matcher.group(3) != null && !names.contains(matcher.group(3).toLowerCase())) {
                throw new Exception("Invalid filter");
            } else {
                result += " " + matcher.group(0).trim();
            }
        }
        return result;
    }

    /**
     * Binds the values of getParameters in order, each as untyped text that PostgreSQL reads as
     * the type of the column it is compared with.
     */
    public static void setParameters(PreparedStatement statement, List<String> values) throws SQLException {
        for (int i = 0; i < values.size(); i++) {
            statement.setObject(i + 1, values.get(i), Types.OTHER);
        }
    }

    /**
     * Replaces only the last occurrence of find; input is returned unchanged when find is absent.
     */
    public static String replaceLast(String input, String find, String replace) {
        int lastIndex = input.lastIndexOf(find);

        if (lastIndex == -1) {
            return input;
        }

        String beginString = input.substring(0, lastIndex);
        String endString = input.substring(lastIndex + find.length());

        return beginString + replace + endString;
    }

}
