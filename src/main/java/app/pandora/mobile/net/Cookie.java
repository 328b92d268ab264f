/*
 * Holds the attributes of one HTTP cookie, filled in through individual setters and written back
 * out by toString as a semicolon-separated attribute string. setExpires keeps the raw date text
 * for output and also converts it to epoch milliseconds through parseExpires, using the MONTHS and
 * DAYS tables. A max-age of -5 marks that attribute as unset. equals compares only name, domain
 * and path, through a string built like toString but with the value masked.
 */
package app.pandora.mobile.net;

import app.pandora.mobile.error.AppException;
import java.util.Calendar;
import java.util.TimeZone;

import la.pandora.mobile.util.StringSplitter;

public final class Cookie {

    /**
     * Attribute labels that toString and toMatchString write in front of each value.
     */
    private static final String EXPIRES = "Expires";
    private static final String PATH = "Path";
    private static final String SECURE = "Secure";
    private static final String DOMAIN = "Domain";
    private static final String MAX_AGE = "Max-Age";
    /**
     * Stands in for the value in toMatchString, so two cookies that differ only in value compare
     * equal.
     */
    private static final String IGNORED = "ignored";
    private static final String COMMENT = "Comment";

    /**
     * The index equals the Calendar.MONTH number, so JAN is 0 and DEC is 11.
     */
    private static final String[] MONTHS = {
            "JAN", "FEB", "MAR", "APR", "MAY", "JUN",
            "JUL", "AUG", "SEP", "OCT", "NOV", "DEC"
    };
    /**
     * The index plus one equals the Calendar.DAY_OF_WEEK number, so SUN maps to 1, which is
     * Calendar.SUNDAY.
     */
    private static final String[] DAYS = {
            "SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT"
    };

    public Cookie() {
        // -5 is the unset marker, and toString leaves out Max-Age while the field holds it.
        this.maxAge = -5;
    }

    private String name;
    private String value;

    public final void setName(String name) {
        this.name = name;
    }

    public final void setValue(String value) {
        this.value = value;
    }

    private String comment;

    public final void setComment(String comment) {
        this.comment = comment;
    }

    private String domain;

    public final void setDomain(String domain) {
        this.domain = domain;
    }

    public final String getDomain() {
        return this.domain;
    }

    private int maxAge;

    public final void setMaxAge(String maxAge) {
        // Integer.parseInt throws NumberFormatException for text such as "abc" or an empty string,
        // and the field then keeps its earlier value.
        this.maxAge = Integer.parseInt(maxAge);
    }

    public final int getMaxAge() {
        return this.maxAge;
    }

    private String expires;
    private long expiryTime;

    public final void setExpires(String expires) {
        // The raw text is stored before parsing, so toString echoes it even when parsing fails and
        // expiryTime stays unchanged.
        this.expires = expires;
        this.parseExpires(expires);
    }

    /**
     * Epoch milliseconds from the last Expires value that parsed, or 0 if none has.
     */
    public final long getExpiryTime() {
        return this.expiryTime;
    }

    private String path;

    public final void setPath(String path) {
        this.path = path;
    }

    public final String getPath() {
        return this.path;
    }

    private boolean secure;

    public final void setSecure(boolean secure) {
        this.secure = secure;
    }

    /**
     * Fields go out in a fixed order, each as Label=value followed by "; ", with a bare Secure
     * last; name "id", value "7" and path "/" give "id=7; Path=/; ".
     */
    public final String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(this.name).append("=").append(this.value).append("; ");
        if (this.comment != null) {
            buffer.append(COMMENT).append("=").append(this.comment).append("; ");
        }
        if (this.domain != null) {
            buffer.append(DOMAIN).append("=").append(this.domain).append("; ");
        }
        if (this.maxAge != -5) {
            buffer.append(MAX_AGE).append("=").append(this.maxAge).append("; ");
        }
        if (this.expires != null) {
            buffer.append(EXPIRES).append("=").append(this.expires).append("; ");
        }
        if (this.path != null) {
            buffer.append(PATH).append("=").append(this.path).append("; ");
        }
        if (this.secure) {
            buffer.append(SECURE);
        }
        return buffer.toString();
    }

    // Accepts "Day, DD Mon YYYY HH:MM:SS TZ" or "Day, DD-Mon-YYYY HH:MM:SS TZ";
    // unparsable dates leave the expiry time unchanged.
    private void parseExpires(String aString) {
        String dayOfWeek, dayOfMonth, time, timeZone;
        String[] expiresDateTime;
        int monthOfYear, year, hourOfDay, minute, second;
        // Pieces come back trimmed, so a doubled space yields an empty token that shifts the
        // positions read below.
        String[] tokens = StringSplitter.split(aString, ' ');
        try {
            dayOfWeek = StringSplitter.split(tokens[0], ',')[0];
            // The spaced form "Day, DD Mon YYYY HH:MM:SS TZ" splits into six tokens and takes this
            // branch, while the dashed form has four and takes the else branch; with exactly five
            // tokens, tokens[5] is out of range and the catch ends parsing.
            if (tokens.length > 4) {
                expiresDateTime = new String[3];
                expiresDateTime[0] = tokens[1];
                expiresDateTime[1] = tokens[2];
                expiresDateTime[2] = tokens[3];
                dayOfMonth = expiresDateTime[0];
                monthOfYear = parseMonth(expiresDateTime[1]);
                year = Integer.parseInt(expiresDateTime[2]);
                time = tokens[4];
                timeZone = tokens[5];
            } else {
                expiresDateTime = StringSplitter.split(tokens[1], '-');
                dayOfMonth = expiresDateTime[0];
                monthOfYear = parseMonth(expiresDateTime[1]);
                year = Integer.parseInt(expiresDateTime[2]);
                time = tokens[2];
                timeZone = tokens[3];
            }
            String[] expiresTimeArray = StringSplitter.split(time, ':');
            hourOfDay = Integer.parseInt(expiresTimeArray[0]);
            minute = Integer.parseInt(expiresTimeArray[1]);
            second = Integer.parseInt(expiresTimeArray[2]);
            // The zone named by the last token decides how the fields map to an instant;
            // TimeZone.getTimeZone falls back to GMT for an unknown ID.
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
            // An unrecognized weekday name makes parseDay throw, which ends parsing through the
            // catch below.
            calendar.set(Calendar.DAY_OF_WEEK, parseDay(dayOfWeek));
            calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dayOfMonth));
            calendar.set(Calendar.MONTH, monthOfYear);
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, second);
            // Reached only when every step above succeeded.
            this.expiryTime = calendar.getTime().getTime();
        } catch(Throwable ignored) {
        }
    }

    /**
     * Case-insensitive: "Jun" upper-cases to "JUN" and returns 5; an unknown name throws, and
     * parseExpires catches it.
     */
    private static int parseMonth(String aMonth) throws AppException {
        for (int i = 0; i < MONTHS.length; i++) {
            if (aMonth.toUpperCase().equals(MONTHS[i])) {
                return i;
            }
        }
        throw new AppException("Invalid month in cookie, cannot derive date from " + aMonth);
    }

    /**
     * "wed" matches DAYS index 3 and returns 4, which is Calendar.WEDNESDAY.
     */
    private static int parseDay(String aDay) throws AppException {
        for (int i = 0; i < DAYS.length; i++) {
            if (aDay.toUpperCase().equals(DAYS[i])) {
                return i+1;
            }
        }
        throw new AppException("Invalid day in cookie, cannot derive date from " + aDay);
    }

    // Identity used by equals: name, domain and path only.
    private String toMatchString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(this.name).append("=").append(IGNORED).append("; ");
        if (this.domain != null) {
            buffer.append(DOMAIN).append("=").append(this.domain).append("; ");
        }
        if (this.path != null) {
            buffer.append(PATH).append("=").append(this.path).append("; ");
        }
        return buffer.toString();
    }

    /**
     * Cookies are equal when name, domain and path match, so differences in value, expiry, max-age
     * or secure are ignored.
     */
    public final boolean equals(Object anObject) {
        return (
                (anObject != null) &&
                (anObject instanceof Cookie) &&
                (((Cookie) anObject).toMatchString().equals(this.toMatchString()))
        );
    }

    /**
     * Mixes every field, so name, value, comment, domain, expires and path must all be non-null,
     * or a NullPointerException is thrown.
     */
    public final int hashCode() {
        return 10 * (9 * (8 * (7 * (6 * (5 * (4 * (6 + this.name.hashCode())
                + this.value.hashCode())
                + this.comment.hashCode())
                + this.domain.hashCode())
                + this.maxAge)
                + this.expires.hashCode())
                + this.path.hashCode())
                + (this.secure ? 2 : 5);
    }
}
