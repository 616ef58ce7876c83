/*
 * Stand-in for the kankan "android-wheel" picker library (not served by any registry):
 * the listener told when a wheel's current item changes.
 */
package kankan.wheel.widget;

public interface OnWheelChangedListener {

    /** Called when the current item of wheel changes from oldValue to newValue. */
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
