/*
 * Declares a public class with no fields or methods.
 */
package jp.valdefen.president;

public class ProceedPurchase {
}
