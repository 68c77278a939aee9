/*
 * Looks up drawable resource ids by name through reflection on the generated R.drawable class,
 * using the "ico_" prefix for file-type icons.
 */
package com.draravel.fm.core;

import com.draravel.fm.pro.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public abstract class RDrawableUtils {

    private final static String ICON_PREFIX = "ico_";

    private static List<String> icons = null;

    /**
     * Finds the public field "ico_" + name (for example "pdf" gives ico_pdf) and reads its static
     * int value; a missing field or any reflection failure yields the unknown icon.
     */
    public static int getDrawableResourceId(String name) {
        int resourceId = R.drawable.x_unknown;
        try {
            Field field = R.drawable.class.getField(ICON_PREFIX + name);
            resourceId = field.getInt(null);
        } catch (Exception e) {
            resourceId = R.drawable.x_unknown;
        }

        return resourceId;
    }

    /**
     * Builds the list of every ico_ field name on the first call and returns the same cached list
     * on later calls; the names keep their prefix.
     */
    public static List<String> getIconNames() {
        if (icons == null) {
            icons = new ArrayList<String>();

            Field[] fields = R.drawable.class.getFields();
            for (Field field : fields) {
                String name = field.getName();
                if (name.startsWith(ICON_PREFIX)) {
                    icons.add(name);
                }
            }
        }

        return icons;
    }

}
