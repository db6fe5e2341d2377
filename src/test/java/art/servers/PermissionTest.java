/*
 * getPermission: contracts of a device by calendar and minute timetable, plate patterns, expired
 * contracts, a device the user may not see, and the Kielce start that answers true.
 */
package art.servers;

import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Checks getPermission against contracts seeded straight into the test schema: one minute
 * timetable, one calendar row for today and three contracts of device access-1, queried for plates
 * at given times of today. The first test gives the server a guest user limited to access-2 before
 * start, so a request naming access-1 under that token is refused with status 400. The second test
 * starts a server with no rows seeded and the "-kielce" argument, and expects true anyway.
 */
public class PermissionTest {

    /**
     * Read once, so the calendar row, the contract dates and every query timestamp all name the
     * same day.
     */
    private static final LocalDate TODAY = LocalDate.now();

    private static String query(String plate, String time) {
        // For plate "1234 abc" and time "08:00:00" this gives
        // "device=access-1&plate=1234%20abc&timestamp=<yyyy-MM-dd>%2008:00:00", with the space
        // inside the plate and the one before the time both encoded.
        return "device=access-1&plate=" + plate.replace(" ", "%20") + "&timestamp=" + TODAY + "%20" + time;
    }

    private static boolean permitted(ServerProcess server, String plate, String time) throws Exception {
        // call throws on any status other than 200, so a refused request fails the test instead of
        // reading as false.
        return server.call("getPermission", query(plate, time)).asBoolean();
    }

    @Test
    public void answersFromContractsCalendarsAndTimetables() throws Exception {
        // The guest may only see access-2, which is why its request for access-1 further down is
        // refused.
        try (ServerProcess server = ServerProcess.started(s -> s.addUser("guest", "access-2"))) {
            try (Connection connection = server.connect(); Statement statement = connection.createStatement()) {
                // Entry n of the array is minute n-1 of the day: allowed from 08:00 to 19:59
                statement.execute("INSERT INTO timetables VALUES (1, array_fill(0, ARRAY[480]) || array_fill(1, ARRAY[720]) || array_fill(0, ARRAY[240]))");
                // Maps today's year and day of year in calendar 1 to timetable 1; all three
                // contracts name calendar 1, and no other day has a row.
                PreparedStatement calendar = connection.prepareStatement("INSERT INTO calendars_timetables VALUES (1, ?, ?, 1)");
                calendar.setInt(1, TODAY.getYear());
                calendar.setInt(2, TODAY.getDayOfYear());
                calendar.executeUpdate();
                PreparedStatement insert = connection.prepareStatement("INSERT INTO contracts (device, plate, calendar, commencement, expiration, value) VALUES ('access-1', ?, 1, ?, ?, ?::jsonb)");
                // Each row holds plate, commencement and expiration: an exact plate valid from
                // today to tomorrow, the pattern "*XYZ" over the same span, and 5678DEF, which
                // ends at the start of today.
                Object[][] contracts = {{"1234ABC", TODAY, TODAY.plusDays(1)}, {"*XYZ", TODAY, TODAY.plusDays(1)}, {"5678DEF", TODAY.minusDays(2), TODAY}};
                for (Object[] contract : contracts) {
                    insert.setString(1, (String) contract[0]);
                    // Both bounds are midnights, so 5678DEF's expiration is today at 00:00 and it
                    // has already ended by 10:00.
                    insert.setTimestamp(2, Timestamp.valueOf(((LocalDate) contract[1]).atStartOfDay()));
                    insert.setTimestamp(3, Timestamp.valueOf(((LocalDate) contract[2]).atStartOfDay()));
                    insert.setString(4, "{\"vehicle\":{\"plate\":\"" + contract[0] + "\"}}");
                    insert.executeUpdate();
                }
            }
            // The lowercase plate with a space still matches 1234ABC, and 08:00 is minute 480, the
            // first entry set to 1.
            assertTrue(permitted(server, "1234 abc", "08:00:00"));
            // 07:59 is minute 479, the last of the leading 480 zeros.
            assertFalse(permitted(server, "1234ABC", "07:59:00"));
            // 9999XYZ matches the "*XYZ" pattern, and 10:00 is minute 600, inside the allowed
            // span.
            assertTrue(permitted(server, "9999XYZ", "10:00:00"));
            // 21:00 is minute 1260, within the final 240 zeros, which cover minutes 1200 to 1439.
            assertFalse(permitted(server, "9999XYZ", "21:00:00"));
            // Only the last letter differs, so the "*XYZ" pattern does not match.
            assertFalse(permitted(server, "9999XYA", "10:00:00"));
            // Today is after the 5678DEF contract's expiration.
            assertFalse(permitted(server, "5678DEF", "10:00:00"));

            // request instead of call because the answer is an error; naming a token keeps the
            // harness from adding the admin one.
            ServerProcess.Response refused = server.request("getPermission", "token=guest,guest&device=access-1&plate=1234ABC&timestamp=" + TODAY + "%2010:00:00", null);
            assertEquals(400, refused.status);
            assertEquals("Not allowed", refused.text());
        }
    }

    @Test
    public void kielceAnswersTrueWithoutContracts() throws Exception {
        // The setup adds nothing, so the schema has no timetable, calendar or contract rows.
        try (ServerProcess server = ServerProcess.started(s -> {}, "-kielce")) {
            // 03:00 has no contract behind it, yet the expected answer is true.
            assertTrue(permitted(server, "0000AAA", "03:00:00"));
        }
    }
}
