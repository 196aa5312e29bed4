/*
 * Concrete activity that inherits all of its behaviour from NativeActivity.
 */
package cn.garbedor.homehub;

public final class MainActivity extends NativeActivity {}
