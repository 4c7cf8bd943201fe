/*
 * Public final class with no fields, constructors or methods.
 */
package com.pribeza.finsamobile;

public final class EmptyMarkerTwo {
}
