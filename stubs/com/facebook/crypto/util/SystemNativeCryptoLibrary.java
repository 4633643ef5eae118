// Stand-in for Facebook Conceal's com.facebook.crypto.util.SystemNativeCryptoLibrary: the
// replacement Crypto uses javax.crypto, so there is nothing native to load.
package com.facebook.crypto.util;

public class SystemNativeCryptoLibrary {
}
