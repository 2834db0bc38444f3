package com.ixdatix;

/**
 * Opaque presentation argument of the kkm*Atom calls; it carries nothing on the Java side.
 */
public final class Present
{
}
