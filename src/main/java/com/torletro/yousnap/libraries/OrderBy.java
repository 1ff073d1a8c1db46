/*
 * Sort choices, each pairing a column expression with a default direction; toString joins them
 * into an ordering clause.
 */
package com.torletro.yousnap.libraries;

public enum OrderBy
{
    PATH("_data", ASC()),
    TITLE("title", ASC()),
    /**
     * COLLATE NOCASE makes name sorting ignore letter case.
     */
    NAME("_display_name COLLATE NOCASE", ASC()),
    DATE_TAKEN("datetaken", DESC()),
    DURATION("duration", DESC()),
    RESOLUTION("width", DESC()),
    SIZE("_size", DESC()),
    DATE_MODIFIED("date_modified", DESC()),
    ;

    public final String column;
    public final String order;

    private OrderBy(String column, String order) {
        this.column = column;
        this.order = order;
    }

    private static String ASC() { return "ASC"; }
    private static String DESC() { return "DESC";}

    @Override
    public String toString() {
        // For example, DATE_TAKEN yields "datetaken DESC".
        return column + " " + order;
    }
}
