// Stand-in for the ad service's ad request: it carries nothing.
package com.google.ads;

/**
 * The library's request has setters, such as for keywords and test devices.
 */
public class AdRequest {
}
