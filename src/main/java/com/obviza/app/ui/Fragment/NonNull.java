/*
 * Declares a package-private marker annotation with no members, usable only within this package.
 */
package com.obviza.app.ui.Fragment;

@interface NonNull {
}
