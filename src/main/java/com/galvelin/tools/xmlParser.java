/*
 * Declares an empty public class with no fields or methods.
 */
package com.galvelin.tools;

public class xmlParser {

}
