package art.servers.gost.access.utils;

import java.util.List;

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
            // If no token is numeric the result is " AND (f IN ())".
            result += token + ",";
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
