package mm.mobile.passkeeper.util;

/**
 * Result of adding or editing a password.
 */
public enum NewPasswordStatus {

    // password was successfully created
    NEW_PASSWORD_STATUS_CREATED,

    // password was not added or edited
    NEW_PASSWORD_STATUS_REJECTED,

    // NONE of the above
    NEW_PASSWORD_STATUS_NONE
}
