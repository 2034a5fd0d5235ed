/*
 * Holds one style resource id as a constant.
 */
package app.res;

public final class StyleIds
{
    public static final int DEFAULT_STYLE = 2131952452;
}
