package helpers;

import com.atlassian.business.insights.core.util.DateConversionUtil;
import com.atlassian.business.insights.core.util.DateTimeConverter;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

/**
 * Date-time conversions for REST parameters and exported cells.
 */
public final class DateTimeUtil {

    private static final DateTimeFormatter REST_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");

    private DateTimeUtil() {
    }

    /**
     * The {@code fromDate} form of an instant in the given zone, to the second, e.g. {@code 2020-10-12T22:01:59Z}.
     */
    public static String toRestFormat(Instant instant, String zoneId) {
        return REST_FORMAT.format(instant.atZone(ZoneId.of(zoneId)));
    }

    /**
     * Parses an ISO-8601 offset date-time.
     */
    public static Instant toInstant(String isoOffsetDateTime) {
        return DateConversionUtil.parseIsoOffsetDatetime(isoOffsetDateTime);
    }

    public static Instant nowMinus(long amount, ChronoUnit unit) {
        return Instant.now().minus(amount, unit);
    }

    /**
     * The form of an instant in exported CSV files, which the export also accepts as {@code fromDate}.
     */
    public static String format(Instant instant) {
        return DateTimeConverter.convertTimestampToDateTime(instant);
    }
}
