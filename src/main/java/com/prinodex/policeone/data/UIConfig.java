/*
 * Picks colours and strings for the current build variant by switching on
 * Configuration.CURRENT_CONFIG, reading each value from the app's or Android's resources. Each
 * lookup has one case per known variant, and the default case falls back to the M1 resource,
 * except the launcher background, which defaults to white. getLinkColorString turns a colour
 * resource into a CSS-style hex string for HTML content. hideVirtualKeyboard is an unrelated
 * helper that closes the soft keyboard.
 */
package com.prinodex.policeone.data;

import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import com.prinodex.policeone.R;

public class UIConfig {
    /**
     * Launcher background is white for P1, EMS1 and FR1 and black for C1 and M1.
     */
    public static int getLauncherBackgroundColor(Context context) {
        switch (Configuration.CURRENT_CONFIG) {
            case P1:    return context.getResources().getColor(android.R.color.white);
            case EMS1:    return context.getResources().getColor(android.R.color.white);
            case FR1:   return context.getResources().getColor(android.R.color.white);
            case C1: return context.getResources().getColor(android.R.color.black);
            case M1: return context.getResources().getColor(android.R.color.black);
            default:    return context.getResources().getColor(android.R.color.white);
        }
    }

    /**
     * Turns the "#aarrggbb" text from colorResToString into "#rrggbb" by dropping "#" and the two
     * alpha digits. For example, 0xFF1A2B3C gives "#ff1a2b3c", then "1a2b3c", then "#1a2b3c". This
     * holds only when the alpha has two hex digits, as with an opaque colour.
     */
    public static String getLinkColorString(Context context) {
        switch (Configuration.CURRENT_CONFIG) {
            case P1:    return "#" + colorResToString(context, R.color.link_text_p1).substring(3);
            case FR1:   return "#" + colorResToString(context, R.color.link_text_fr1).substring(3);
            case EMS1:    return "#" + colorResToString(context, R.color.link_text_ems1).substring(3);
            case C1:    return "#" + colorResToString(context, R.color.link_text_c1).substring(3);
            case M1: return "#" + colorResToString(context, R.color.link_text_m1).substring(3);
            default:    return "#" + colorResToString(context, R.color.link_text_m1).substring(3);
        }
    }

    /**
     * Integer.toHexString gives the colour's ARGB int in lowercase hex without leading zeros,
     * prefixed with "#".
     */
    private static String colorResToString(Context context, int id) {
        return "#" + Integer.toHexString(context.getResources().getColor(id));
    }

    /**
     * Same colour as getLinkColorString, returned as an ARGB int for use with views instead of
     * HTML.
     */
    public static int getLinkColor(Context context) {
        switch (Configuration.CURRENT_CONFIG) {
            case P1:    return context.getResources().getColor(R.color.link_text_p1);
            case FR1:   return context.getResources().getColor(R.color.link_text_fr1);
            case EMS1:    return context.getResources().getColor(R.color.link_text_ems1);
            case C1:    return context.getResources().getColor(R.color.link_text_c1);
            case M1: return context.getResources().getColor(R.color.link_text_m1);
            default:    return context.getResources().getColor(R.color.link_text_m1);
        }
    }

    /**
     * Colour for the comment flag; unknown variants use the M1 colour.
     */
    public static int getCommentFlagColor(Context context) {
        switch (Configuration.CURRENT_CONFIG) {
            case P1:    return context.getResources().getColor(R.color.comments_flag_p1);
            case FR1:   return context.getResources().getColor(R.color.comments_flag_fr1);
            case EMS1:    return context.getResources().getColor(R.color.comments_flag_ems1);
            case C1:    return context.getResources().getColor(R.color.comments_flag_c1);
            case M1:    return context.getResources().getColor(R.color.comments_flag_m1);
            default:    return context.getResources().getColor(R.color.comments_flag_m1);
        }
    }

    /**
     * Colour for side-menu items; unknown variants use the M1 colour.
     */
    public static int getSidemenuItemColor(Context context) {
        switch (Configuration.CURRENT_CONFIG) {
            case P1:    return context.getResources().getColor(R.color.sidemenu_item_p1);
            case FR1:   return context.getResources().getColor(R.color.sidemenu_item_fr1);
            case EMS1:    return context.getResources().getColor(R.color.sidemenu_item_ems1);
            case C1:    return context.getResources().getColor(R.color.sidemenu_item_c1);
            case M1:    return context.getResources().getColor(R.color.sidemenu_item_m1);
            default:    return context.getResources().getColor(R.color.sidemenu_item_m1);
        }
    }

    /**
     * Background colour for the products header.
     */
    public static int getProductHeaderColor(Context context) {
        switch (Configuration.CURRENT_CONFIG) {
            case P1:    return context.getResources().getColor(R.color.products_header_background_p1);
            case FR1:   return context.getResources().getColor(R.color.products_header_background_fr1);
            case EMS1:    return context.getResources().getColor(R.color.products_header_background_ems1);
            case C1:    return context.getResources().getColor(R.color.products_header_background_c1);
            case M1:    return context.getResources().getColor(R.color.products_header_background_m1);
            default:    return context.getResources().getColor(R.color.products_header_background_m1);
        }
    }

    /**
     * Text colour for the products header title, picked per variant like the background above.
     */
    public static int getProductHeaderTextColor(Context context) {
        switch (Configuration.CURRENT_CONFIG) {
            case P1:    return context.getResources().getColor(R.color.products_title_text_p1);
            case FR1:   return context.getResources().getColor(R.color.products_title_text_fr1);
            case EMS1:    return context.getResources().getColor(R.color.products_title_text_ems1);
            case C1:    return context.getResources().getColor(R.color.products_title_text_c1);
            case M1:    return context.getResources().getColor(R.color.products_title_text_m1);
            default:    return context.getResources().getColor(R.color.products_title_text_m1);
        }
    }

    /**
     * Title string for the products header; unknown variants use the M1 string.
     */
    public static String getProductHeaderText(Context context) {
        switch (Configuration.CURRENT_CONFIG) {
            case P1:    return context.getResources().getString(R.string.products_title_string_p1);
            case FR1:   return context.getResources().getString(R.string.products_title_string_fr1);
            case EMS1:    return context.getResources().getString(R.string.products_title_string_ems1);
            case C1:    return context.getResources().getString(R.string.products_title_string_c1);
            case M1:    return context.getResources().getString(R.string.products_title_string_m1);
            default:    return context.getResources().getString(R.string.products_title_string_m1);
        }
    }

    /**
     * Hides the keyboard attached to the focused view's window; does nothing when no view in the
     * activity has focus.
     */
    public static void hideVirtualKeyboard(Activity activity) {
        if (activity.getCurrentFocus() != null) {
            InputMethodManager inputManager = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);

            // HIDE_NOT_ALWAYS lets the keyboard stay open if the user opened it explicitly.
            inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
