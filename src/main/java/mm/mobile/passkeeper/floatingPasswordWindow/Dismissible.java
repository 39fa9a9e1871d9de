/*
 * Lets a caller close something with a single dismiss call, without knowing its concrete class.
 */
package mm.mobile.passkeeper.floatingPasswordWindow;

public interface Dismissible {
    void dismiss();
}
