package org.apache.commons.a;

import java.io.Serializable;

public class a {

    public static final a_2 a = new a_2();

    // Returns the fallback when the first value is null
    public static <T> T a(T object, T defaultValue) {
        return object == null ? defaultValue : object;
    }

    public static class a_2 implements Serializable {
        a_2() {
        }
    }

}
