/*
 * Declares an abstract class with no fields or methods.
 */
package com.dradatro.medai;

public abstract class EmptyHolderOne {
}
