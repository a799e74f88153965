/*
 * Exposes the C2D_MESSAGE permission name as a string constant under Manifest.permission.
 */
package jp.co.telvaza.denpa;

public final class Manifest {

    public Manifest() {
    }

    public static final class permission {
        public static final String C2D_MESSAGE = "jp.co.telvaza.denpa.permission.C2D_MESSAGE";
    }

}
