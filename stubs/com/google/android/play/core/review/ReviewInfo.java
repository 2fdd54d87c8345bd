// Stand-in for Google Play's in-app review ReviewInfo: what a review request gives.
package com.google.android.play.core.review;

public class ReviewInfo {
}
