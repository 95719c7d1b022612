/*
 * Declares a public class that has no fields, methods or supertype of its own.
 */
package Gestures;

public class OnTouchListenerImpl {
}
