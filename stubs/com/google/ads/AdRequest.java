package com.google.ads;

/**
 * Stand-in for the ad SDK's AdRequest (no registry serves that SDK): a generic request with no targeting.
 */
public class AdRequest {
}
