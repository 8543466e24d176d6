package com.rentetia.tsa.org.bouncycastle.util.encoders;

/**
 * The relocated name of Bouncy Castle's Base64 encoder.
 */
public class Base64 extends org.bouncycastle.util.encoders.Base64 {
}
