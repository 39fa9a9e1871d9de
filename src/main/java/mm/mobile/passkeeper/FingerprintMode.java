package mm.mobile.passkeeper;

/**
 * This enum decides the mode in which the fingerprint can be operating
 */
enum FingerprintMode {
    /**
     * ENCRYPT saves the password after a scan, and DECRYPT restores it.
     */
    FINGERPRINT_MODE_ENCRYPT,
    FINGERPRINT_MODE_DECRYPT
}
