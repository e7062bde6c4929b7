/*
 * Holds the custom C2D_MESSAGE permission name as a constant that code can reference.
 */
package jp.valdefen.president;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "jp.valdefen.president.permission.C2D_MESSAGE";
    }
}
