/*
 * Mutable pair of a label and a text value, both nullable.
 */
package mm.mobile.passkeeper.passwords;

class PasswordEntry {
    PasswordEntry(String label, String text) {
        this.label = label;
        this.text = text;
    }

    public String label;
    String text;
}
