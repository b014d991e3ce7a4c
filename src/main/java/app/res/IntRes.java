package app.res;

public final class IntRes {
    /**
     * As with the other resource classes, each name is the hexadecimal spelling of its value, e.g.
     * 0x7f030000 = 2130903040.
     */
    public static final int res_7f030000 = 2130903040;
    public static final int res_7f030004 = 2130903044;
    public static final int res_7f030005 = 2130903045;
    public static final int res_7f030006 = 2130903046;
}
