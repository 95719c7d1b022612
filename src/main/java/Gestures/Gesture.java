/*
 * Subclasses SimpleOnGestureListener without overriding anything, so every callback keeps its
 * default behavior.
 */
package Gestures;

import android.view.GestureDetector;

class Gesture extends GestureDetector.SimpleOnGestureListener {
}
