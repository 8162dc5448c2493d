/*
 * Declares an empty public class with no fields or methods.
 */
package com.elnolin.forwatch.talk;

public class TalkManager {
}
