/*
 * Integer command codes for the service intent builder; the annotation is dropped after
 * compilation.
 */
package ru.quametix.armcassa.kkm;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
@interface Command {

    int INVALID = -1;
    int STOP = 0;
    int START = 1;

}
