/*
 * Declares an empty public class that has no fields, constructors or methods.
 */
package com.almefen.speak.messages;

public class HelperClass {
}
