/*
 * Declares a class with only an empty no-argument constructor and no behavior.
 */
package com.obviza.app.utils;

public class HTTP_Post {

    public HTTP_Post() {
    }
}
