/*
 * Stand-in for the kankan "android-wheel" picker library (not served by any registry):
 * the adapter giving a wheel its items from an array.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;

public class ArrayWheelAdapter<T> {

    private final T[] items;

    public ArrayWheelAdapter(Context context, T[] items) {
        this.items = items;
    }

    public int getItemsCount() {
        return items.length;
    }

    /** The text shown for item index. */
    public CharSequence getItemText(int index) {
        // Throws for an index outside the array, where the library adapter returns null.
        return String.valueOf(items[index]);
    }
}
