/*
 * Holds one layout resource identifier, za_authact, as a compile-time constant that is inlined
 * into callers.
 */
package com.galronor.android.library.account;

public final class R$layout {
    public static final int za_authact = 2131427448;
}
